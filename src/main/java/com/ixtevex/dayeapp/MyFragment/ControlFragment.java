/*
 * Main control page of FragCollectionActivity: its buttons send start, stop, fault-query and
 * run-time-query frames to the connected device, or switch the host to another page. Device,
 * service and characteristic are read again from the host on every resume, and clicks do nothing
 * until all three are present. Replies arrive through DataOb while the view exists. A fault reply
 * becomes a dialog with the fault time as its title and a message chosen by fault code. A run-time
 * reply becomes a list of three durations.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.Ob.DataOb;
import com.ixtevex.dayeapp.Ob.DataObManager;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class ControlFragment extends Fragment implements DataOb {
    private static final String TAG = "ControlFragment";
    private Button mStart;
    private Button mStop;
    private Button mAlerts;
    private Button mTime;
    private Button mSetting;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private Button mManuallyControl;
    private Context context;
    private FragCollectionActivity activityParent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.control_layout, container, false);
        MListener listener = new MListener ();
        mStart = view.findViewById (R.id.bt_start);
        mStop = view.findViewById (R.id.bt_stop);
        mAlerts = view.findViewById (R.id.bt_alerts);
        mSetting = view.findViewById (R.id.bt_setting);
        mTime = view.findViewById (R.id.bt_time);
        mManuallyControl = view.findViewById (R.id.bt_manually_control);
        mStart.setOnClickListener (listener);
        mStop.setOnClickListener (listener);
        mAlerts.setOnClickListener (listener);
        mSetting.setOnClickListener (listener);
        mTime.setOnClickListener (listener);
        mManuallyControl.setOnClickListener (listener);
        // Registered with each view, and removed again in onDestroyView.
        DataObManager.getInstance ().addObserver (this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataObManager.getInstance ().deleteObserver (this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read here rather than only in onCreate, so a device the host obtained after this page
        // was created is still picked up when the page resumes.
        mBleDevice = activityParent.getBleDevice ();
        bluetoothGattService = activityParent.getBluetoothGattService ();
        bluetoothGattCharacteristic = activityParent.getCharacteristic ();
    }

    /**
     * Each branch parses the frame type again and reads that frame's data from BleFrameUtil
     * straight after, so each data getter follows a type parse of the same frame. Replies of any
     * other type are ignored.
     */
    @Override
    public void dataChange(byte[] data) {
        //当为查询问题帧返回时进行处理
        if (BleFrameUtil.getReturnFrameType (data) == BleFrameUtil.ALERT) {
            try {
                byte[] dataField = BleFrameUtil.getDataField ();
                showAlert(dataField);
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
        //当为查询时间帧返回时进行处理
        if (BleFrameUtil.getReturnFrameType (data) == BleFrameUtil.ROBOT_TIME) {
            try {
                // The run-time reply uses getTwelveData, because showListDialog reads bytes 0 to
                // 11.
                byte[] dataField = BleFrameUtil.getTwelveData ();
                showListDialog(dataField);
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
    }


    //点击查询故障时候出现对话框
    private void showAlert(byte[] data) {
        //新建标题视图
        TextView titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title(data));
        titleView.setTextSize(25);
        //提示视图
        TextView messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(message(data));
        messageView.setTextSize(20);
        // A new dialog is built for each fault reply, and its positive button only cancels it.
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setCustomTitle(titleView);
        alertDialog.setView(messageView);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString( R.string.positive_bt), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();

    }

    /**
     * 得到故障时间标题
     *
     * @param
     * @return
     */
    private String title(byte[] data) {
        // Formats the bytes as spaced hex and parses each pair back, which gives each byte as an
        // unsigned value from 0 to 255. Bytes 0 to 6 are year high, year low, month, day, hour,
        // minute and second. Example: year bytes 0x01 0x02 give 1*256+2 = 258.
        String string = HexUtil.formatHexString (data, true);
        String[] split = string.split (" ");
        int yearHigh = Integer.parseInt(split[0], 16);
        int yearLow = Integer.parseInt(split[1], 16);
        int month = Integer.parseInt(split[2], 16);
        int day = Integer.parseInt(split[3], 16);
        int hour = Integer.parseInt(split[4], 16);
        int minute = Integer.parseInt(split[5], 16);
        int second = Integer.parseInt(split[6], 16);
        String text = (yearHigh * 256 + yearLow) + "-" + month + "-" + day + " "
                + padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second);
        // A month byte of 255 returns null, which leaves the dialog title empty.
        if (month == 255) {
            return null;
        }
        return text;
    }

    /**
     * 得到故障时间内容故障提问提问
     *
     * @param
     * @return
     */
    private String message(byte[] data) {
        // Byte 7 holds the fault code, so the data field needs at least eight bytes; codes with no
        // case get the alert_no text.
        String string = HexUtil.formatHexString (data, true);
        String[] split = string.split (" ");
        int message = Integer.parseInt(split[7], 16);
        switch (message) {
            case 0x42://启动，开启机器前检测
                return (getResources().getString(R.string.alert_b));
            case 0x43://正规启动
                return (getResources().getString(R.string.alert_c));
            case 0x70://启动后检测
                return (getResources().getString(R.string.alert_p));
            case 0x4c:
                return (getResources().getString(R.string.alert_l));
            case 0x4d:
                return (getResources().getString(R.string.alert_m));
            case 0x4e:
                return (getResources().getString(R.string.alert_n));
            case 0x52:
                return (getResources().getString(R.string.alert_r));
            case 0x53://急停
                return (getResources().getString(R.string.alert_s));
            case 0x54://短接线断开
                return (getResources().getString(R.string.alert_t));
            case 0x58://面板通信
                return (getResources().getString(R.string.alert_x));
            default:
                return (getResources().getString(R.string.alert_no));
        }
    }

    /**
     * Inputs here are byte values from 0 to 255: 7 becomes "07", while 42 stays "42".
     */
    public String padTwoDigits(int value) {
        String time;
        if (value >= 10) {
            time = String.valueOf(value);
        } else {
            time = 0 + String.valueOf(value);
        }
        return time;
    }

    //查询机器设备工作时间选择框
    private void showListDialog(byte[] dataField) {
        // Masking with 0xff turns each signed byte into 0 to 255 before shifting; for example a
        // byte 0x90 in position 3 adds 144 rather than a negative value.
        int byte3 = 0xff & dataField[3];

        int byte2 = 0xff & dataField[2];
        int byte1 = 0xff & dataField[1];
        int byte0 = 0xff & dataField[0];

        int byte10 = 0xff & dataField[10];
        int byte9 = 0xff & dataField[9];
        int byte8 = 0xff & dataField[8];
        int byte7 = 0xff & dataField[7];

        int byte11 = 0xff & dataField[11];
        int byte6 = 0xff & dataField[6];
        int byte5 = 0xff & dataField[5];
        int byte4 = 0xff & dataField[4];

        //四个字节转一个int
        String walkMotorTime = intToString(byte3 | byte2 << 8 | byte1 << 16 | byte0 << 24);
        //字节4到7组成第二个时间
        String bladeMotorTime = intToString(byte7 | byte6 << 8 | byte5 << 16 | byte4 << 24);

        //字节8到11组成第三个时间
        String workTime = intToString(byte11 | byte10 << 8 | byte9 << 16 | byte8 << 24);

        // Each list item pairs a label with its duration; the run of spaces only separates them on
        // screen.
        final String workTimeItems[] = {getString( R.string.robot_walk_motor) + "                " + walkMotorTime, getString(R.string.robot_Blade_motor) + "                " + bladeMotorTime, getString(R.string.robot_work) + "                " + workTime};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The click handler is empty, so choosing an item only dismisses the list.
        builder.setItems(workTimeItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }

        });
        builder.show();


    }

    /**
     * Splits a count of seconds into days, hours, minutes and seconds, padding any value below ten
     * with a zero. Example: 90061 gives 1 day (86400), the remainder 3661 gives 1 hour, and the
     * remainder 61 gives 1 minute and 1 second, so "01d 01h 01m 01s". Day counts of 100 or more
     * print in full.
     */
    private String intToString(int totalSeconds) {
        String day;
        String hour;
        String minute;
        String second;
        int dayNum = totalSeconds / (60 * 60 * 24);//天
        if (dayNum < 10) {
            day = "0" + dayNum;
        } else {
            day = String.valueOf(dayNum);
        }
        int x = totalSeconds % (60 * 60 * 24);
        int hourNum = x / (60 * 60);//时
        if (hourNum < 10) {
            hour = "0" + hourNum;
        } else {
            hour = String.valueOf(hourNum);
        }
        x = x % (60 * 60);
        int minuteNum = x / 60;//分
        if (minuteNum < 10) {
            minute = "0" + minuteNum;
        } else {
            minute = String.valueOf(minuteNum);
        }
        x = x % (60);
        int secondNum = x;//秒
        if (secondNum < 10) {
            second = "0" + secondNum;
        } else {
            second = String.valueOf(secondNum);
        }
        return day + "d" + " " + hour + "h" + " " + minute + "m" + " " + second + "s";

    }


    private class MListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every button, the page switches included, is ignored until onResume has obtained a
            // device, service and characteristic.
            if (mBleDevice == null || bluetoothGattService == null || bluetoothGattCharacteristic == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.bt_start://开启
                    changeState(BleFrameUtil.mowerStart());
                    break;
                case R.id.bt_stop://停止
                    changeState(BleFrameUtil.mowerStop());
                    break;
                case R.id.bt_alerts://问题提示
                    changeState(BleFrameUtil.queryAlert());
                    break;
                case R.id.bt_setting://设置
                    // Page indexes 2 and 4 are handled by FragCollectionActivity.changePage.
                    activityParent.changePage (2);
                    break;
                case R.id.bt_time://时间
                    changeState(BleFrameUtil.queryRobotTime());
                    break;
                case R.id.bt_manually_control://手动操作
                    activityParent.changePage (4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike ChildrenFragment.bleSendFrame, it neither checks the frame type nor reports the
     * result to a handler. A failed write or an exception only shows a toast, and nothing is sent
     * when the device is not connected. Replies to the query frames come back later through
     * dataChange.
     */
    private void changeState(byte[] send) {
        if (BleManager.getInstance ().isConnected (mBleDevice)){
            try {
                BleManager.getInstance ().write (
                        mBleDevice,
                        bluetoothGattService.getUuid ().toString (),
                        bluetoothGattCharacteristic.getUuid ().toString (),
                        send,
                        new BleWriteCallback () {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i (TAG, "onWriteSuccess: ");

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i (TAG, "onWriteFailure: "+exception.getDescription ());
                                Toast.makeText(getActivity(), R.string.label_failed,Toast.LENGTH_SHORT).show();
                            }
                        });
            }catch (Exception e){
                Toast.makeText(getActivity(), R.string.label_failed,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
