/*
 * Lets the user pick a date and a time on two PickTimeView widgets and sends them to the mower as
 * a set-time frame. The selected year, month, day, hour and minute live in six byte fields. The
 * picker callbacks write them by parsing the formatted picker value back into numbers, and
 * updateUI writes them from a time frame while also moving both pickers to it. queryTime and
 * sendTime both go through changeState, which writes to the device, service and characteristic
 * captured from SettingDetailActivity in onCreate.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.Weight.PickTimeView;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFragment extends Fragment implements PickTimeView.onSelectedChangeListener {
    private static final String TAG = "TimeFragment";

    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;

    PickTimeView pickTime, pickDate;
    SimpleDateFormat sdfDate, sdfTime;


    /**
     * Year is kept as two bytes, high = year / 100 and low = year % 100, with a 1-based month and
     * a 24-hour hour, matching the frame layout that getMillis reads. All stay 0 until a picker
     * changes or updateUI runs.
     */
    byte currentSelectYearHigh, currentSelectYearLow, currentSelectMonth, currentSelectDay, currentSelectHour, currentSelectMinute;
    private Button btSendTime;

    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Device, service and characteristic are read once here and never refreshed afterwards,
        // and the cast requires a SettingDetailActivity host.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }




    public void queryTime() {
        changeState(BleFrameUtil.queryTime());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_layout, container, false);

        pickDate = view.findViewById(R.id.pick_date);
        pickTime = view.findViewById(R.id.pick_time);
        pickDate.setOnSelectedChangeListener(this);
        pickTime.setOnSelectedChangeListener(this);

        btSendTime = view.findViewById(R.id.bt_sendTime);

        btSendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTime();
            }
        });
        // The formats must exist before onSelected fires, since it formats the picked value with
        // them.
        initTime();
        return view;
    }


    /**
     * Expects data[0] to data[5] as year high, year low, month, day, hour and minute; getMillis
     * does the conversion and also stores these values.
     */
    public void updateUI(byte[] data) {
        initTime(getMillis(data));
    }

    private void initTime() {
        //设置时间显示格式
        sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        // setCurrentTime depends on this exact pattern, with the hour at characters 6 to 7 and the
        // minute at 9 to 10.
        sdfTime = new SimpleDateFormat("MM-dd HH:mm");
        //设置我们自定义组件的类型为日期类型
        pickDate.setViewType(1);
        //设置我们自定义组件的类型为时间类型
        pickTime.setViewType(2);
    }

    private void initTime(long defaultValue) {
        //设置时间
        pickTime.setTimeMillis(defaultValue);
        pickDate.setTimeMillis(defaultValue);
    }

    @Override
    public void onSelected(PickTimeView pickTimeView, long timeMillis) {

        // Both pickers share this listener, so the source view decides whether the value is parsed
        // as a time or as a date.
        if (pickTimeView == pickTime) {
            String time = sdfTime.format(timeMillis);
            MyLog.i(TAG, "onSelected: " + time);
            setCurrentTime(time);
        } else if (pickTimeView == pickDate) {
            String date = sdfDate.format(timeMillis);
            MyLog.i(TAG, "onSelected: " + date);
            setCurrentDate(date);
        }
    }


    private long getMillis(byte[] data) {
        //获取日历，可以获取时间
        Calendar calendar = Calendar.getInstance();
        // Calendar.HOUR is the 12-hour field, so a 24-hour value is split: 15 becomes PM with HOUR
        // 3, and 9 stays AM with HOUR 9.
        if (data[4] >= 12) {
            calendar.set(Calendar.AM_PM, 1);
            calendar.set(Calendar.HOUR, data[4]-12);
        } else {
            calendar.set(Calendar.AM_PM, 0);
            calendar.set(Calendar.HOUR, data[4]);
        }
        // The year is rebuilt as data[0] * 100 + data[1], and the 1-based month becomes Calendar's
        // 0-based one. Seconds and milliseconds keep the values of the current clock.
        calendar.set(Calendar.YEAR, data[0]*100+data[1]);
        calendar.set(Calendar.MONTH, data[2] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, data[3]);
        calendar.set(Calendar.MINUTE, data[5]);
        // Storing the received values means sendTime resends the device's own time if the user
        // changes nothing.
        currentSelectYearHigh = data[0];
        currentSelectYearLow = data[1];
        currentSelectMonth = data[2];
        currentSelectDay = data[3];
        currentSelectHour = data[4];
        currentSelectMinute = data[5];
        //返回时间毫秒数
        return calendar.getTimeInMillis();
    }

    /**
     * 设置时间
     */
    private void setCurrentTime(String currentTime) {
        // With "MM-dd HH:mm", for example "03-14 15:42", characters 6 to 8 give 15 and 9 to 11
        // give 42; the month and day in this string are ignored.
        currentSelectHour = (byte) Integer.parseInt(currentTime.substring(6, 8));
        currentSelectMinute = (byte) Integer.parseInt(currentTime.substring(9, 11));
    }


    /**
     * 设置日期
     */
    private void setCurrentDate(String currentDate) {
        // "yyyy-MM-dd" splits into three parts. byteArr holds only the month and day, so "-07-09"
        // at the end gives 7 and 9, while the year part is split into its hundreds and remainder.
        String[] strArr = currentDate.split("-");
        byte[] byteArr = new byte[strArr.length - 1];
        for (int i = 0; i < strArr.length-1; i++) {
            byteArr[i] = (byte) Integer.parseInt(strArr[i+1]);
        }
        currentSelectYearHigh = (byte)(Integer.parseInt(strArr[0])/100);
        currentSelectYearLow = (byte)(Integer.parseInt(strArr[0])%100);
        currentSelectMonth = byteArr[0];
        currentSelectDay = byteArr[1];
    }


    private void sendTime() {
        // Eight bytes go out: the six selected fields followed by two zero bytes, turned into a
        // hex string (the true flag makes FastBle's HexUtil add spaces) before BleFrameUtil builds
        // the frame.
        changeState(BleFrameUtil.setMowerTime(HexUtil.formatHexString(new byte[]{currentSelectYearHigh,currentSelectYearLow, currentSelectMonth, currentSelectDay, currentSelectHour,currentSelectMinute,0,0}, true)));
    }

    /**
     * Unlike the status page, nothing is written and no message is shown when the device is not
     * connected. An exception while starting the write and an asynchronous write failure both end
     * in the failure toast.
     */
    private void changeState(byte[] bytes) {
        if(BleManager.getInstance().isConnected(mBleDevice))
        {
            MyLog.i(TAG, "sendByte: " + HexUtil.formatHexString(bytes, true));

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
                                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();

                            }
                        });
            } catch (Exception e) {
                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
