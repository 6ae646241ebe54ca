/*
 * Shows two yes/no choices, one for rain and one for cut, and sends them to the mower as a BLE
 * frame. Picking a choice grays its button, restores its partner and records 1 or 0 in setData.
 * The OK button builds the frame from setData. queryMowerCut sends a query frame and creates
 * mainHandler, which setMowerCut also passes along with its frame, so a query normally comes
 * before a set. Query replies come back through updateUI, which replays the matching clicks.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class MowerCutFragment extends ChildrenFragment implements View.OnClickListener {
    private static final String TAG = "MowerCutFragment";
    private Button rainYes,rainNo,cutYes,cutNo,btOk;
    /**
     * Slots follow butViewId order. setIdAndListener fills this array from the view, and the rest
     * of the code reaches the buttons only through it.
     */
    private Button buttons[]={rainYes,rainNo,cutYes,cutNo,btOk};
    private int butViewId[]={R.id.bt_rain_yes, R.id.bt_rain_no, R.id.bt_cut_yes, R.id.bt_cut_no,R.id.mower_cut_ok};

    private Handler mainHandler;
    /**
     * Index 0 holds the rain choice and index 1 the cut choice, each 1 for yes and 0 for no. Both
     * start at 0 until a button or updateUI sets them.
     */
    private byte []setData=new byte[2];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.mower_cut,container,false);
        setIdAndListener(view);
        return view;
    }


    public void queryMowerCut(){
        // It only logs which write finished. The handler is kept in the field so that setMowerCut
        // can reuse it.
        mainHandler=new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                if(msg.what==BleFrameUtil.MOWER_CUT_QUERY){
                    MyLog.i(TAG, "查询写成功" );
                }else if(msg.what==BleFrameUtil.MOWER_CUT_SET){
                    MyLog.i(TAG, "设置写成功");
                }
            }
        };

        bleSendFrame(BleFrameUtil.queryMowerCut(),mainHandler);
    }

    /**
     * Expects at least two bytes: byte 0 picks rain yes or no, and byte 1 picks cut yes or no. Any
     * value other than 1 counts as no. Going through onClick keeps the buttons and setData in step
     * with the reply without sending anything.
     */
    public void updateUI(byte []data){
        if(data[0]==1){
            onClick(buttons[0]);
        }else{
            onClick(buttons[1]);
        }
         if(data[1]==1){
             onClick(buttons[2]);
         }else{
             onClick(buttons[3]);
         }
    }

    private void setIdAndListener(View view) {
        for(int i=0;i<buttons.length;i++){
            buttons[i]=view.findViewById(butViewId[i]);
            buttons[i].setOnClickListener(this);
        }
    }

    private void setGray(Button button) {
        button.setBackground(getActivityParent().getDrawable(R.drawable.bt_shap_gray));
    }

    private void setNormal(Button button){
        button.setBackground(getActivityParent().getDrawable(R.drawable.bt_shap_normal));
    }

    @Override
    public void onClick(View v) {
        // Each yes/no pair is exclusive: the chosen button is grayed and its partner is set back
        // to normal.
        switch (v.getId()){
            case R.id.bt_rain_yes:
                setNormal(buttons[1]);
                setGray(buttons[0]);
                setData[0]=1;
                break;
            case R.id.bt_rain_no:
                setGray(buttons[1]);
                setNormal(buttons[0]);
                setData[0]=0;
                break;
            case R.id.bt_cut_yes:
                setGray(buttons[2]);
                setNormal(buttons[3]);
                setData[1]=1;
                break;
            case R.id.bt_cut_no:
                setGray(buttons[3]);
                setNormal(buttons[2]);
                setData[1]=0;
                break;
            case R.id.mower_cut_ok:
                setMowerCut();
                break;
        }
    }

    private void setMowerCut() {
        StringBuilder stringBuilder=new StringBuilder();

        for(int i=0;i<setData.length;i++){
            // Each value becomes a two-digit token, so 1 gives "01 " and 0 gives "00 ". This holds
            // only while the values stay between 0 and 9.
            stringBuilder.append("0"+setData[i]+" ");
        }
        // Pads the frame to eight tokens, so rain yes and cut no give "01 00 00 00 00 00 00 00".
        stringBuilder.append("00 00 00 00 00 00");

        bleSendFrame(BleFrameUtil.setMowerCut(stringBuilder.toString()),mainHandler);

    }
}
