/*
 * Drives the mower by hand over BLE. Pressing a direction button queues a blade command at once
 * and the drive command 700 ms later; releasing it queues a control stop, at once after a long
 * press and 1400 ms later after a short one, so a quick tap still gets its drive command out
 * before the stop. Every queued command is a ChangeStateRunnable on one main-looper Handler, whose
 * queue is cleared on each new press and by force stop. changeState does the writing, using the
 * BLE handles read from the FragCollectionActivity host on each resume.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class ManuallyFragment extends Fragment {
    private static final String TAG = "ManuallyFragment";


    private FragCollectionActivity activityParent;

    //BLE
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    private ImageButton controlLeft;
    private ImageButton controlRight;
    private ImageButton controlBottom;
    private ImageButton controlTop;
    private Button btForceStop;
    private Button btGoToWork;

    /**
     * Holds every delayed command; removeCallbacksAndMessages(null) drops all of them at once.
     */
    private Handler handler;

    /**
     * Set on press and on release; stop() uses their difference to pick its delay.
     */
    private long pressDownTime;
    private long pressUpTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
        // Posted commands run on the main thread, where changeState may show toasts.
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_manually_layout, container, false);
        controlLeft = view.findViewById(R.id.control_left);
        controlLeft.setOnTouchListener(myTouchListener);
        controlRight = view.findViewById(R.id.control_right);
        controlRight.setOnTouchListener(myTouchListener);
        controlBottom = view.findViewById(R.id.control_bottom);
        controlBottom.setOnTouchListener(myTouchListener);
        controlTop = view.findViewById(R.id.control_top);
        controlTop.setOnTouchListener(myTouchListener);

        btForceStop = view.findViewById(R.id.bt_stop_force);
        btForceStop.setOnClickListener(mClickListener);
        btGoToWork = view.findViewById(R.id.bt_goto_work_manually);
        btGoToWork.setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public void onResume() {
        // The handles are read again on each resume, so writes use the host's current device,
        // service and characteristic.
        super.onResume();
        //初始化蓝牙信息
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }


    /*按钮触摸事件*/
    private View.OnTouchListener myTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressDownTime = System.currentTimeMillis();
                    // A stop still queued for an earlier tap would halt this press.
                    handler.removeCallbacksAndMessages(null);
                    switch (view.getId()) {
                        case R.id.control_left:
                            goLeft();
                            break;
                        case R.id.control_right:
                            goRight();
                            break;
                        case R.id.control_bottom:
                            goBack();
                            break;
                        case R.id.control_top:
                            goStraight();
                            break;
                    }
                    break;
                // Cancel is handled like release, so a gesture taken over by a parent view still
                // sends a stop.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressUpTime = System.currentTimeMillis();
                    switch (view.getId()) {
                        case R.id.control_left:
                        case R.id.control_right:
                        case R.id.control_bottom:
                        case R.id.control_top:
                            stop();
                            break;
                    }
                    break;
            }
            // Returning false leaves the event to the button's own handling as well, such as its
            // pressed look.
            return false;
        }
    };
    /*左半转*/

    private void goLeft() {
        // Example tap from t=0: blade at 0 and left at 700; a release at 200 queues the stop for
        // 1600, after the turn command.
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()), 0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerLeft()), 700);
    }

    /*右半转*/
    private void goRight() {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()), 0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerRight()), 700);
    }

    /*直行*/
    private void goStraight() {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()), 0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStraight()), 700);
    }

    /*向后行驶*/
    private void goBack() {
        // Reversing stops the blade instead of starting it.
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStopBlade()), 0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerBack()), 700);
    }

    /*停止*/
    private void stop() {
        // Held longer than 1400 ms, the drive command at 700 ms has already gone, so the stop is
        // sent at once, e.g. a 2000 ms press stops at 2000; a shorter press delays the stop by
        // 1400 ms so it lands after the drive command.
        if (Math.abs(pressUpTime - pressDownTime) > 1400) {
            handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerControlStop()), 0);
        } else {
            handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerControlStop()), 1400);
        }
    }


    /**
     * Carries one frame, so each posted command writes its own bytes when the handler runs it.
     */
    private class ChangeStateRunnable implements Runnable {
        private byte[] sendByte;

        public ChangeStateRunnable(byte[] sendByte) {
            this.sendByte = sendByte;
        }

        @Override
        public void run() {
            changeState(sendByte);
        }
    }

    private void changeState(byte[] sendByte) {
        // Without a connection the command is dropped and the user sees nothing.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        sendByte,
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
                // An exception while starting the write, such as from handles still null before
                // the first resume, shows the failure toast.
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_stop_force:
                    // Force stop is written immediately, and the commands still queued are dropped.
                    handler.removeCallbacksAndMessages(null);
                    changeState(BleFrameUtil.mowerForceStop());
                    break;
                case R.id.bt_goto_work_manually:
                    // Going to work does not clear the queue, so pending drive or stop commands
                    // still run after it.
                    changeState(BleFrameUtil.goToWork());
                    break;
            }
        }
    };

}
