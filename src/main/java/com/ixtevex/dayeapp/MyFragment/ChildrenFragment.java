/*
 * Base class for the settings pages. On creation it copies the connected device, GATT service and
 * write characteristic from its host SettingDetailActivity. bleSendFrame writes a command frame
 * with them and reports the result to a Handler that the page passes in. Because onCreate casts
 * the host, the fragment only works inside SettingDetailActivity.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class ChildrenFragment extends Fragment {
    private static final String TAG = "ChildrenFragment";
    /**
     * Message code posted when a write fails; it never clashes with a posted frame type, because a
     * type of -1 makes bleSendFrame return before writing.
     */
    public static final int WRITE_FAILED_MSG=-1;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private SettingDetailActivity activityParent;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        activityParent = (SettingDetailActivity) getActivity ();
        mBleDevice = activityParent.getBleDevice ();
        bluetoothGattService = activityParent.getBluetoothGattService ();
        bluetoothGattCharacteristic = activityParent.getCharacteristic ();
    }



    public SettingDetailActivity getActivityParent() {
        return activityParent;
    }
    /**
     * Does nothing when the device is not connected or getSendFrameType returns -1. A successful
     * write posts the frame's type as an empty message, so the page can tell which command went
     * through. A failed write posts WRITE_FAILED_MSG and shows a toast.
     */
    public void bleSendFrame(byte[] sendFrame, final Handler returnHandler) {
        if (BleManager.getInstance ().isConnected (mBleDevice)){
            MyLog.i (TAG, "sendByte: "+HexUtil.formatHexString (sendFrame,true));
            final int frameType = BleFrameUtil.getSendFrameType(sendFrame);
            if (frameType==-1)
                return;
            try {
                BleManager.getInstance ().write (
                        mBleDevice,
                        bluetoothGattService.getUuid ().toString (),
                        bluetoothGattCharacteristic.getUuid ().toString (),
                        sendFrame,
                        true,
                        new BleWriteCallback () {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i (TAG, "onWriteSuccess: ");
                                returnHandler.sendEmptyMessage (frameType);

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i (TAG, "onWriteFailure: "+exception.getDescription ());
                                returnHandler.sendEmptyMessage (WRITE_FAILED_MSG);
                                Toast.makeText(getActivity(), R.string.label_failed,Toast.LENGTH_SHORT).show();
                            }
                        });
            }catch (Exception e){
                // Reached for example when the host found no matching service or characteristic,
                // so getUuid is called on null.
                Toast.makeText(getActivity(), R.string.label_failed,Toast.LENGTH_SHORT).show();
            }
        }
    }

}
