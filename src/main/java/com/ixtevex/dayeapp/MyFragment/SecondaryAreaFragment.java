/*
 * Edits the secondary-area settings as four numbers and reads or writes them over BLE. The device,
 * service and characteristic come from the hosting SettingDetailActivity when the fragment is
 * created, and changeState writes any frame to them. queryArea asks the mower for the current
 * values, which come back through updateUI as eight bytes. OK packs the four fields into the same
 * eight-byte layout, checks the limits and sends the frame. Fields two and four each span three
 * bytes, with one decimal digit per byte.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.Ob.ConnectOb;
import com.ixtevex.dayeapp.Ob.DataOb;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class SecondaryAreaFragment extends ChildrenFragment implements ConnectOb, DataOb {
    private static final String TAG = "SecondaryAreaFragment";
    private EditText mEditOne,mEditTwo,mEditThree,mEditFour;
    private Button mOK;
    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means only SettingDetailActivity can host this fragment. The BLE handles are
        // read once here, so a later change in the activity is not picked up.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.secondray_layout,container,false);

        mEditOne=view.findViewById(R.id.editOne);
        mEditTwo = view.findViewById(R.id.editTwo);
        mEditThree = view.findViewById(R.id.editThree);
        mEditFour = view.findViewById(R.id.editFour);

        mOK = view.findViewById(R.id.bt_ok);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editOne = mEditOne.getText().toString();
                String editTwo = mEditTwo.getText().toString();
                String editThree = mEditThree.getText().toString();
                String editFour = mEditFour.getText().toString();
                // All four fields must be non-empty before packing. The range checks happen in
                // setMessage.
                if(!TextUtils.isEmpty(editOne)&&!TextUtils.isEmpty(editTwo)
                        &&!TextUtils.isEmpty(editThree)&&!TextUtils.isEmpty(editFour)){
                    setMessage();
                }else{
                    Toast.makeText(getContext(),R.string.toast_secsecondary_null, Toast.LENGTH_LONG).show();
                }

            }
        });
        return view;
    }

    public void queryArea(){
        changeState(BleFrameUtil.queryArea());
    }

    /**
     * When the device is not connected, nothing is sent and no message is shown. A failure
     * reported by the write callback and an exception thrown by the write both end in the same
     * failure toast.
     */
    private void changeState(byte[] by) {
        MyLog.i(TAG,"sendByte: "+ HexUtil.formatHexString(by,true));
        if(BleManager.getInstance().isConnected(mBleDevice)){
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        by,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG,"onWriteSuccess: " );
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i(TAG,"onWriteFailure: " +exception.getDescription());
                                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            }catch (Exception e){
                Toast.makeText(activityParent,R.string.label_failed,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Expects at least eight bytes. The bytes are formatted as hex pairs and parsed back, so each
     * field gets the unsigned byte value. For example, 0A 01 02 03 14 04 05 06 gives fields 10,
     * 123, 20 and 456.
     */
    public void updateUI(byte []data){
        String value = HexUtil.formatHexString(data, true);
        String s[]=value.split(" ");
        String valueOne=String.valueOf(Integer.parseInt(s[0],16));
        mEditOne.setText(valueOne);
        //三个字节分别为百位、十位、个位
        String valueTwo=String.valueOf(Integer.parseInt(s[1],16)*100+Integer.parseInt(s[2],16)*10+Integer.parseInt(s[3],16));
        mEditTwo.setText(valueTwo);
        String valueThree=String.valueOf(Integer.parseInt(s[4],16));
        mEditThree.setText(valueThree);
        String valueFour=String.valueOf(Integer.parseInt(s[5],16)*100+Integer.parseInt(s[6],16)*10+Integer.parseInt(s[7],16));
        mEditFour.setText(valueFour);
    }
    //设置Area
    private void setMessage() {

        byte s1=(byte)Integer.parseInt(mEditOne.getText().toString());

        String two=mEditTwo.getText().toString();
        // Splits field two into hundreds, tens and units digits. For 345, s2 is 3, s3 is 34 minus
        // 30, which is 4, and s4 is 345 minus 300 minus 40, which is 5.
        byte s2=(byte)((Integer.valueOf(two)/100));
        byte s3=(byte)((Integer.valueOf(two)/10-Integer.valueOf(two)/100*10));
        byte s4=(byte)((Integer.valueOf(two)-(Integer.valueOf(two)/100)*100-(Integer.valueOf(two)/10-(Integer.valueOf(two)/100)*10)*10));

        byte s5=(byte)Integer.parseInt(mEditThree.getText().toString());

        String four=mEditFour.getText().toString();
        // Field four is split the same way. For 1234 the hundreds byte is 12, and the decode below
        // turns 12, 3, 4 back into 1234, so the limit check sees the full number.
        byte s6=(byte)((Integer.valueOf(four)/100));
        byte s7=(byte)((Integer.valueOf(four)/10-Integer.valueOf(four)/100*10));
        byte s8=(byte)((Integer.valueOf(four)-(Integer.valueOf(four)/100)*100-(Integer.valueOf(four)/10-(Integer.valueOf(four)/100)*10)*10));
        byte[] by={ s1, s2, s3, s4, s5, s6, s7, s8};

        // The three-digit values are decoded back the same way as updateUI so the check sees what
        // will actually be sent; the one-byte values are checked as typed, before the cast wraps them.
        String value = HexUtil.formatHexString(by, true);
        String s[]=value.split(" ");
        int valueOne=Integer.valueOf(mEditOne.getText().toString());
        int valueTwo=Integer.parseInt(s[1],16)*100+Integer.parseInt(s[2],16)*10+Integer.parseInt(s[3],16);
        int valueThree=Integer.valueOf(mEditThree.getText().toString());
        int valueFour=Integer.parseInt(s[5],16)*100+Integer.parseInt(s[6],16)*10+Integer.parseInt(s[7],16);

        // Fields one and three together may not exceed 100, and fields two and four may not exceed
        // 500 each. For example, 40, 300, 60, 500 passes and 50, 300, 51, 0 fails. On success, the
        // same hex string that was checked is what gets passed to setArea.
        if((valueOne+valueThree)<=100&&valueTwo<=500&&valueFour<=500){

            changeState(BleFrameUtil.setArea(value));
            // The success toast appears right after the write is requested, whether or not
            // changeState actually wrote anything.
            Toast.makeText(getContext(),R.string.toast_secsecondary_true, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(),R.string.toast_secsecondary_wrong, Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void dataChange(byte[] data) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG,"--onDestroy--");
    }

    @Override
    public void disConnected(BleDevice bleDevice) {
    }
}
