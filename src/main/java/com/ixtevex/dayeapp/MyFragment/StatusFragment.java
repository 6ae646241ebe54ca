/*
 * Shows the mower's battery level and whether it is on the station or the lawn, and sends
 * go-to-work and back-to-station commands over BLE. onResume copies the device, GATT service and
 * characteristic from the hosting FragCollectionActivity into fields, and starts a Timer when the
 * fragment is not hidden. Each tick posts QUERY_BASE_MSG to UpdateStatusHandler, which writes a
 * status query frame once the link is connected and MainActivity.isNotifySuccess is set. updateUI
 * takes a status frame, refreshes the views and enables the command buttons. onPause or
 * cancelTimer stops the poll, and setTimerTask starts it again.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends Fragment {
    private static final String TAG = "StatusFragment";
    private FragCollectionActivity activityParent;
    private TextView mbattery;
    private Button mGoToWork, mBackToStation;
    private Button mMowerControl;
    public ImageButton mConnectButton;
    private ImageButton mBatteryButton;
    private Button mOnStationLabel, mOnLawnLabel;
    public TextView mConnectLabel;
    /**
     * Eleven entries indexed by battery percentage divided by 10, so 0 to 100 maps to index 0 to
     * 10, with several tens sharing one image.
     */
    private int[] imageId = new int[]{R.drawable.battery0, R.drawable.battery1, R.drawable.battery1,
            R.drawable.battery2, R.drawable.battery2, R.drawable.battery2,
            R.drawable.battery3, R.drawable.battery3, R.drawable.battery3,
            R.drawable.battery4, R.drawable.battery4};

    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private UpdateStatusHandler updateHandler;

    private Timer mTimer;
    /**
     * Message code the timer posts to UpdateStatusHandler to trigger one status query.
     */
    public static final int QUERY_BASE_MSG=0x10;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a FragCollectionActivity host, and changePage, finish, showDisconnect
        // and the getters used below all go through this reference.
        activityParent = (FragCollectionActivity) getActivity();
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_layout, container, false);
        mbattery = view.findViewById(R.id.tv_battery);
        mGoToWork = view.findViewById(R.id.bt_goto_work);
        mBackToStation = view.findViewById(R.id.bt_back_station);
        mConnectButton = view.findViewById(R.id.bt_connect_control);
        mMowerControl=view.findViewById(R.id.bt_mower_control);
        mBatteryButton = view.findViewById(R.id.bt_battery);
        mOnLawnLabel = view.findViewById(R.id.label_status_lawn);
        mOnStationLabel = view.findViewById(R.id.label_status_station);
        mConnectLabel = view.findViewById(R.id.connect_bt_text);


        // Until a status frame arrives, the command buttons show the not-connected text and stay
        // disabled; updateUI replaces the text and enables them.
        mGoToWork.setText(R.string.noconnect_label);
        mBackToStation.setText(R.string.noconnect_label);

        mBackToStation.setEnabled(false);
        mGoToWork.setEnabled(false);

        mConnectLabel.setText(R.string.label_bluetooth_disconnected);

        mGoToWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeState(BleFrameUtil.goToWork());
            }
        });
        mBackToStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeState(BleFrameUtil.backToStation());
            }
        });

        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one button toggles: while connected it drops the BLE link, otherwise it
                // closes the hosting activity.
                if (BleManager.getInstance().isConnected(mBleDevice)) {
                    BleManager.getInstance().disconnect(mBleDevice);
                } else {
                    activityParent.finish();
                }
            }
        });

        mMowerControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page index 3 is passed to the hosting activity as is; its meaning is set there.
                activityParent.changePage(3);
            }
        });

        return view;
    }


    /**
     * Writes a command frame to the service and characteristic last copied from the activity. When
     * not connected, nothing is written and the activity shows its disconnect notice instead. Any
     * exception thrown while starting the write, for example from a null service or
     * characteristic, is caught and shown with the same failure toast as an asynchronous write
     * failure.
     */
    private void changeState(byte[] bytes) {
        if (BleManager.getInstance().isConnected(mBleDevice)) {

            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        bytes,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();

                            }
                        });
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            activityParent.showDisconnect();
        }
    }


    /**
     * Sends the status query frame without its own connection check; UpdateStatusHandler checks
     * the connection and the notify flag before calling it. A failed write is only logged, so a
     * missed poll stays silent and the next tick tries again.
     */
    private void getBaseStatus() {
        try {
            BleManager.getInstance().write(
                    mBleDevice,
                    bluetoothGattService.getUuid().toString(),
                    bluetoothGattCharacteristic.getUuid().toString(),
                    BleFrameUtil.queryBase(),
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess() {
                            MyLog.i(TAG, "onWriteSuccess: ");
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());

                        }
                    });
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Expects data[0] to be the battery percentage and data[3] the mower status; status 1 grays
     * the station label and any other value grays the lawn label, and the other label is set back
     * to normal. Receiving a frame is taken as proof of connection, so the label switches to
     * connected and the command buttons are enabled.
     */
    public void updateUI(byte[] data) {
        byte battery = data[0];
        byte status = data[3];
        // battery / 10 picks the image: a reading of 57 gives index 5 and the battery2 drawable,
        // and 100 gives index 10, the last entry.
        mBatteryButton.setImageDrawable(activityParent.getDrawable(imageId[battery / 10]));
        mGoToWork.setText(R.string.label_go_work);
        mBackToStation.setText(R.string.label_back_station);
        if (status == 1) {
            mOnStationLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_gray));
            mOnLawnLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_normal));
        } else {
            mOnLawnLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_gray));
            mOnStationLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_normal));
        }
        mConnectLabel.setText(R.string.label_bluetooth_connected);
        mConnectLabel.bringToFront();

        MyLog.i(TAG, "updateMowerVersion: 割草机状态码 " + status);
        mBackToStation.setEnabled(true);
        mGoToWork.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Starts polling only when no timer exists, so repeated calls never stack timers. A cancelled
     * Timer cannot be rescheduled, which is why onPause and cancelTimer null the field and a fresh
     * Timer is built here. The first tick comes after 700 ms, then one every 10 seconds.
     */
    public void setTimerTask() {
        if (mTimer == null) {
            mTimer = new Timer();
            // The no-argument Handler binds to the looper of the calling thread. The TimerTask
            // runs on the Timer's own thread, so each tick is handed to that looper thread, which
            // is the main thread when the caller is onResume.
            updateHandler=new UpdateStatusHandler();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateHandler.sendEmptyMessage(QUERY_BASE_MSG);
                }
            }, 700, 10 * 1000);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the poll here means no queries go out while the fragment is paused; onResume
        // starts a new timer.
        if (mTimer != null) {
            MyLog.i(TAG, "时钟停止");
            mTimer.cancel();
            mTimer = null;
        }
    }


    /**
     * Stops the poll the same way onPause does; because the field is null again, a later
     * setTimerTask builds a new timer.
     */
    public void cancelTimer(){
        if (mTimer != null) {
            MyLog.i(TAG, "时钟停止");
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.i(TAG, "onStop: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.i(TAG, "onResume: ");
        // Refreshed on every resume so the fields follow whatever device and characteristic the
        // activity holds at that moment.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
        // onPause cancelled the poll; start it again when the status page is the one shown.
        if (!isHidden()) {
            setTimerTask();
        }
    }

    private class UpdateStatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == QUERY_BASE_MSG) {
                // If any of the three is still missing, this tick only re-copies them from the
                // activity and sends nothing; the query goes out on a later tick once all three
                // are set.
                if (mBleDevice != null && bluetoothGattService != null && bluetoothGattCharacteristic != null) {

                    MyLog.i(TAG, "onStart: 当前蓝牙设备" + mBleDevice.getMac());
                    // A query is written only when the device is connected and the static notify
                    // flag in MainActivity is set; otherwise the tick does nothing.
                    if (BleManager.getInstance().isConnected(mBleDevice) && MainActivity.isNotifySuccess) {
                        getBaseStatus();
                    }

                } else {
                    MyLog.i(TAG, "onStart: 无蓝牙设备");
                    mBleDevice = activityParent.getBleDevice();
                    bluetoothGattService = activityParent.getBluetoothGattService();
                    bluetoothGattCharacteristic = activityParent.getCharacteristic();
                }
            }
        }

    }}
