/*
 * Lets the user change the mower's PIN by typing the old PIN once and the new PIN twice. The
 * layout is chosen by mower type, but both forms feed the same three fields and button. On OK,
 * checkFormat validates the input and then a frame holding the old and new digits is sent. The
 * mower's reply arrives through pinSetNotify, which on success updates the PIN held in
 * MainActivity and saves it to shared preferences.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.MyActivity.MowerType;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class PinSetFragment extends ChildrenFragment {
    private static final String TAG="PinSetFragment";
    private Button pinSetButton;
    private EditText oldPinInput,newPinInput,pinRepeat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //简易版使用单独的布局
        if(FragCollectionActivity.mowerType==MowerType.SIMPLE_VERSION_35){
            View view=inflater.inflate(R.layout.pin_set_simple_layout, container, false);
            oldPinInput=view.findViewById(R.id.et_old_pin_simple);
            newPinInput=view.findViewById(R.id.et_new_pin_simple);
            pinRepeat=view.findViewById(R.id.et_new_pin_repeat_simple);
            pinSetButton=view.findViewById(R.id.bt_set_pin_ok_simple);
            pinSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewPin();
                }
            });

            return view;
        }else{
            View view=inflater.inflate(R.layout.pin_set_layout, container, false);
            oldPinInput=view.findViewById(R.id.et_old_pin);
            newPinInput=view.findViewById(R.id.et_new_pin);
            pinRepeat=view.findViewById(R.id.et_new_pin_repeat);
            pinSetButton=view.findViewById(R.id.bt_set_pin_ok);
            pinSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewPin();
                }
            });

            return view;
        }
    }

    /**
     * Treats byte 0 equal to 0 as success and then needs at least eight bytes, copying bytes 4 to
     * 7 into the shared PIN bytes. The new PIN string is read back from the input field, so the
     * field should not change between sending and the reply.
     */
    public void pinSetNotify(byte []data){

        if(data[0]==0x00){
            for(int i=0;i<4;i++){
                MainActivity.sPinNumByte[i]=data[4+i];
            }
            MainActivity.sPinNumString=newPinInput.getText().toString();
            storePIN(MainActivity.sPinNumString);

        }else{
            Toast.makeText(getContext(),"Sorry! PIN set failed.",Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Saves the PIN under key PinNumString in the private Pin preferences. apply writes
     * asynchronously, so the call returns before the write reaches storage.
     */
    public void storePIN(String pin){
        SharedPreferences preferences=getActivityParent().getSharedPreferences("Pin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString("PinNumString",pin);
        editor.apply();
    }

    private void setNewPin(){
        if(checkFormat()){
            // It only logs that the frame was written. The outcome of the change arrives later
            // through pinSetNotify.
            Handler handler=new Handler(Looper.getMainLooper()){

                @Override
                public void handleMessage(Message msg) {
                    if(msg.what==BleFrameUtil.PIN_SET){
                        MyLog.i(TAG, "设置pin命令发送成功" );
                    }
                }
            };
            bleSendFrame(transPinFrame(),handler);

        }
    }

    /**
     * Each PIN character is appended after a 0, so old 1234 and new 5678 give "01 02 03 04 05 06
     * 07 08 ". The current PIN comes from MainActivity rather than from the old-PIN field, and
     * checkFormat has already made the two equal.
     */
    private byte [] transPinFrame() {
        StringBuilder stringBuilder=new StringBuilder();
        char[] chars=MainActivity.sPinNumString.toCharArray(); //将当前pin码转换成char数组
        for(char temp:chars){
            stringBuilder.append("0"+temp+" ");
        }
        chars=newPinInput.getText().toString().toCharArray();

       for(char temp:chars){
           stringBuilder.append("0"+temp+" ");
       }

        return BleFrameUtil.setPin(stringBuilder.toString());
    }

    /**
     * Accepts only when the new PIN is exactly four digits, the repeat matches it and the old
     * field equals the stored PIN. Each failing case shows its own toast and sends nothing. The
     * four-digit rule is also what keeps each frame token two characters long.
     */
    private boolean checkFormat() {
        String newpin=newPinInput.getText().toString();
        if(newpin.matches("\\d{4}")&&(pinRepeat.getText().toString().equals(newpin))){
            if(oldPinInput.getText().toString().equals(MainActivity.sPinNumString)){
                return true;
            }else{
                Toast.makeText(getContext(), "oldPin error", Toast.LENGTH_SHORT).show();
                return false;
            }
        }else{
            Toast.makeText(getContext(), "PinCode is restricted to 4 numbers", Toast.LENGTH_SHORT).show();
            return false;
        }

    }
}
