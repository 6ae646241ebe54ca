/*
 * Lets the user edit a start hour and a work duration for each of seven weekdays and sends them to
 * a connected BLE device in two frames. onCreate builds the seven-row list and looks up the first
 * connected device and its write characteristic. Tapping a row opens a bottom picker popup, and
 * its selections are written back into that row through onSelected. The send button turns the list
 * into two hex strings, one for Monday to Thursday and one for Friday to Sunday, and sends the
 * first frame on a background thread. The second frame goes out only when mainHandler receives the
 * WORK_TIME_SETTING1 message, and a query response is parsed back into the Friday to Sunday rows
 * by updateUI.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.ViewAdapter.WorkTime;
import com.ixtevex.dayeapp.ViewAdapter.WorkTimeAdapter;
import com.ixtevex.dayeapp.Weight.PickValueView;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the picker's selection listener, so picker changes land in the row recorded in
 * currentClickIndex.
 */
public class WorkingTimeFragment extends ChildrenFragment implements PickValueView.onSelectedChangeListener{
    private static final String TAG = "WorkingTimeFragment";
    private WorkTimeAdapter mWorkTimeAdapter;
    private SettingDetailActivity mActivity;
    private ArrayList<WorkTime> workTimeList;
    private BleDevice mBleDevice;
    /**
     * Service and characteristic that changeState writes through; initBle finds both by UUID, and
     * they stay null if the device is not connected or lacks them.
     */
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;
    private RelativeLayout layoutBottom;
    private PopupWindow popupWindow;
    private View popupview;
    private PickValueView pickValues;
    private TextView popDone;
    private ListView listView;
    private TextView timeView,hourView; //  当前被点击的开始时间TextView和工作时长TextView
    private Button timeCorrect,sendButton;
    private String week[];
    /**
     * Position of the last tapped list row; onSelected edits the adapter item at this index, so a
     * row tap must set it before the picker is shown.
     */
    private int currentClickIndex;
    private StringBuilder workStartTime; //存储开始工作时间
    private StringBuilder workHours;  //存储工作时长
    /**
     * Receives the write-result messages passed to bleSendFrame. It is assigned only in
     * queryWorkTime and in the refresh click listener, and its WORK_TIME_SETTING1 branch is what
     * sends the second work-time frame.
     */
    private Handler mainHandler;
    /**
     * Date and time fields filled by sendTime, with the year split into its first two digits and
     * its last two digits.
     */
    byte currentSelectYearHigh,currentSelectYearLow,currentSelectMonth,currentSelectDay,currentSelectHour,currentSelectMinute;
    /**
     * The two frames from assembleToFrame: index 0 carries Monday to Thursday and index 1 carries
     * Friday to Sunday. They are rebuilt on each send, and the handler reads index 1 later to send
     * it.
     */
    private byte[][] setWorkTimeByte;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workStartTime  = new StringBuilder();
        workHours = new StringBuilder();
        // The list must exist before onCreateView hands it to the adapter, and the device must be
        // picked before initBle looks up its services.
        initWorkTime();
        checkBleDevice();
        initBle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.working_time_layout,container,false);
        // The popup content is inflated once here and reused by every popup that setWorkingTime
        // creates, so the picker keeps its listener across row taps.
        popupview = inflater.inflate(R.layout.working_time_popup,container,false);
        pickValues = popupview.findViewById(R.id.work_time_pick);
        popDone = popupview.findViewById(R.id.pop_done);
        popDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        listView = view.findViewById(R.id.work_time_list);
        // These default picker values match the defaults that initWorkTime gives each row.
        initNumpick("0:00","0 Hours");
        mWorkTimeAdapter = new WorkTimeAdapter(getContext(),workTimeList);
        layoutBottom = view.findViewById(R.id.work_time_bottom);
        listView.setAdapter(mWorkTimeAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the tapped index before opening the picker, because onSelected reads it
                // to find which row to update.
                currentClickIndex = i;
                timeView = view.findViewById(R.id.work_time);   //需要修改文字颜色
                hourView = view.findViewById(R.id.work_hours);
                // The popup's dismiss listener turns the highlighted text back to black.
                timeView.setTextColor(getResources().getColor(R.color.itemSelect));
                hourView.setTextColor(getResources().getColor(R.color.itemSelect));
                setWorkingTime(timeView.getText().toString(),hourView.getText().toString());
            }
        });

        sendButton = view.findViewById(R.id.bt_sendWorkTime);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Validation happens here: transformToFrame throws when a day's start plus
                    // duration exceeds 24 hours. Its message is shown as a toast and nothing is
                    // sent.
                    setWorkTimeByte = assembleToFrame(workTimeList);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
                    return;
                }
                //两条指令都没有设置工作时间时，先弹窗确认
                if(HexUtil.formatHexString(setWorkTimeByte[0]).equals("44594d04000000000000000000000000000000160601ff0a")
                        &&HexUtil.formatHexString(setWorkTimeByte[1]).equals("44594d05000000000000000000000000000000160601ff0a")){
                    // The dialog builds the frames again and sends them only if the user confirms.
                    showNormalDialog();
                }else{
                    // Only the first frame is sent here; the second follows from mainHandler once
                    // WORK_TIME_SETTING1 arrives.
                    setWorkTime(setWorkTimeByte[0]);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void queryWorkTime(){
        // A new handler replaces any earlier one, so later sends report to this instance.
        mainHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                MyLog.i("mainHandler","WorkingTimeFragment");
                // -1：写失败；4/5：设置第一/二条写成功；6：查询写成功
                switch (msg.what){
                    case WRITE_FAILED_MSG:
                        MyLog.i(TAG,"收到写失败消息");
                        break;
                    case BleFrameUtil.WORK_TIME_SETTING1:
                        MyLog.i(TAG,"收到设置第一条写成功消息");
                        // Chains the second frame after the first frame's write succeeds, which
                        // keeps the two frames in order.
                        setWorkTime(setWorkTimeByte[1]);
                        break;
                    case BleFrameUtil.WORK_TIME_SETTING2:
                        MyLog.i(TAG,"收到设置第二条写成功消息");
                        break;
                    case BleFrameUtil.WORK_TIME_QUERY:
                        MyLog.i(TAG,"收到查询写成功消息");
                        break;
                }
            }
        };
        byte queryContent[] = BleFrameUtil.queryWorkTime();
        bleSendFrame(queryContent,mainHandler);
    }

    public void updateUI(byte[] queryResponse){
        //此处只更新UI。。。并未写到手机内存中
        transformToListSecond(queryResponse);
        // The adapter exists only after onCreateView, so a response that arrives earlier updates
        // the list data without a refresh.
        if(mWorkTimeAdapter!=null){mWorkTimeAdapter.notifyDataSetChanged();}
    }

    private void initWorkTime(){
        workTimeList = new ArrayList<>();
        // transformToFrame also uses the "Thu:" label to split the frames, so the labels and their
        // order must stay in step.
        week = new String[]{"Mon:","Tue:","Wed:","Thu:","Fri:","Sat:","Sun:"};
        for(int i = 0;i<7;i++){
            WorkTime workTime = new WorkTime();
            workTime.setDayOfWeek(week[i]);
            workTime.setStartTime("0:00");
            workTime.setWorkHours("0 Hours");
            workTimeList.add(workTime);
        }
    }

    private void initNumpick(String workTime,String workDuration) {
        // Start items run from "0:00" to "23:00" and duration items from "0 Hours" to "24 Hours",
        // in the same text formats that transformToFrame parses.
        String worktimeItems[] = new String[24];
        for(int i = 0;i<24;i++){
            worktimeItems[i] = i+":00";
        }
        String workDurationItems[] = new String[25];
        for(int i = 0;i<25;i++){
            workDurationItems[i] = i+" Hours";
        }
        pickValues.setValueData(worktimeItems,workTime,workDurationItems,workDuration);
        pickValues.setOnSelectedChangeListener(this);
    }


    private void setWorkingTime(String time,String duration) {
        initNumpick(time,duration);
        // The popup height copies the bottom layout's height; it is 0 if the layout is missing or
        // not yet measured.
        int heightOfBottom = 0;
        if(layoutBottom !=null){
            heightOfBottom = layoutBottom.getHeight();
        }
        popupWindow = new PopupWindow(popupview,
                ViewGroup.LayoutParams.MATCH_PARENT,heightOfBottom);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.take_time_anim);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAtLocation(popupview,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        //设置背景半透明
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the whole activity window while the popup is open; the dismiss listener sets the
        // alpha back to 1.0.
        lp.alpha = 0.8f;
        getActivity().getWindow().setAttributes(lp);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MyLog.i(TAG, "onDismiss: ");
                timeView.setTextColor(getResources().getColor(R.color.black));
                hourView.setTextColor(getResources().getColor(R.color.black));
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public void onSelected(PickValueView view, Object startTimeContent, Object hoursContent, Object halfHourContent) {
        // Both values arrive as picker item strings such as "8:00" and "9 Hours", the exact
        // formats that transformToFrame later parses. halfHourContent is only logged.
        WorkTime workTime = mWorkTimeAdapter.getItem(currentClickIndex);
        workTime.setWorkHours((String)hoursContent);
        workTime.setStartTime((String)startTimeContent);
        mWorkTimeAdapter.notifyDataSetChanged();
        MyLog.i(TAG, "onSelected: "+startTimeContent +"----"+ halfHourContent+"----"+ hoursContent);
    }



    private void setWorkTime(final byte[] contentData){
        //在子线程中延迟发送
        Thread thread = new Thread(new SendTimeFrameRunnable(contentData,mainHandler));
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private byte[][] assembleToFrame(ArrayList<WorkTime> workTimeList) throws Exception {
        //从星期一开始向后拼接，检测每天时间是否超出范围
        String startTimeAndHours[] = transformToFrame(workTimeList);
        // BleFrameUtil.setWorkTime receives the two hex strings and returns the frame bytes for
        // both.
        return BleFrameUtil.setWorkTime(startTimeAndHours);
    }

    // 每天开始时间加工作时长不能大于24个小时，否则抛出异常
    private String[] transformToFrame(ArrayList<WorkTime> workTimeList) throws Exception {
        // Each day adds its start hour and its duration as two-digit lowercase hex separated by
        // spaces; for example, 10:00 and 8 Hours become "0a 08".
        StringBuilder workTimeData = new StringBuilder();
        String hourString;
        int startTime,workDuration;
        for(WorkTime workTime:workTimeList){
            // 01:00   下界为00:00   上界为23:00
            startTime = Integer.parseInt(workTime.getStartTime().split(":")[0]);
            // Values up to 15 get a leading zero so every byte has two hex digits; 16 and above
            // already have two.
            hourString = startTime>0xf?Integer.toHexString(startTime):"0"+Integer.toHexString(startTime);
            workTimeData.append(hourString).append(" ");
            // 01 Hour   下界为0     上界为24
            workDuration = Integer.parseInt(workTime.getWorkHours().split(" ")[0]);
            hourString = workDuration>0xf?Integer.toHexString(workDuration):"0"+Integer.toHexString(workDuration);
            if(workTime.getDayOfWeek().equals("Thu:")) {
                //星期四之后的数据放入第二帧
                workTimeData.append(hourString).append("-");
            }else{
                workTimeData.append(hourString).append(" ");
            }
            // The check runs after the day is appended, but the exception discards the whole
            // builder. For 20:00 plus 6 Hours on Monday, 26 > 24 throws "Mon:Time out of bounds".
            if(startTime+workDuration>24){
                throw new Exception(workTime.getDayOfWeek()+"Time out of bounds");
            }
        }
        String frameString[] = workTimeData.toString().split("-");
        // The second string ends with a space after Sunday, so appending "00 00" pads it to eight
        // bytes like the first: three days of two bytes plus two zero bytes.
        frameString[1] = frameString[1]+"00 00";
        return frameString;
    }

    public void transformToListFirst(byte[] contentData) {
        // formatHexString with true yields space-separated byte pairs, which are split here into
        // one token per byte.
        String receiveContent = HexUtil.formatHexString(contentData,true);
        String receiveContentArray[] = receiveContent.split(" ");
        WorkTime workTime;
        for(int i = 0;i< receiveContentArray.length;i++){
            int hoursContent = Integer.parseInt(receiveContentArray[i],16);  //16进制转为10进制
            // Bytes pair up per day, with the even index as start hour and the odd index as
            // duration. Byte i goes to row i/2 starting at Monday, so eight bytes fill Monday to
            // Thursday and at most fourteen fit the list.
            workTime = workTimeList.get(i/2);
            if(i%2==0){
                workTime.setStartTime(String.valueOf(hoursContent)+":00");
            }else{
                workTime.setWorkHours(String.valueOf(hoursContent)+" Hours");
            }
        }
    }

    private void transformToListSecond(byte[] contentData){
        String receiveContent = HexUtil.formatHexString(contentData,true);
        String receiveContentArray[] = receiveContent.split(" ");
        WorkTime workTime;
        // The last two bytes are the zero padding that matches the send side, so they are skipped.
        for(int i = 0;i< receiveContentArray.length-2;i++){
            int hoursContent = Integer.parseInt(receiveContentArray[i],16);  //16进制转为10进制
            // Offset 4 puts the first pair on Friday; with eight bytes, i runs from 0 to 5 and
            // fills rows 4, 5 and 6.
            workTime = workTimeList.get(4+i/2);
            if(i%2==0){
                workTime.setStartTime(String.valueOf(hoursContent)+":00");
            }else{
                workTime.setWorkHours(String.valueOf(hoursContent)+" Hours");
            }
        }
    }

    private void sendTime(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added.
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The year is split into century and two-digit year so that each part fits in a byte.
        currentSelectYearHigh = (byte) (year/100);
        currentSelectYearLow = (byte)(year%100);
        currentSelectMonth = (byte)month;
        currentSelectDay = (byte)day;
        currentSelectHour = (byte)hour;
        currentSelectMinute = (byte)minute;
        byte timeByte[] = new byte[8];
        timeByte[0] = currentSelectYearHigh;
        timeByte[1] = currentSelectYearLow;
        timeByte[2] = currentSelectMonth;
        timeByte[3] = currentSelectDay;
        timeByte[4] = currentSelectHour;
        timeByte[5] = currentSelectMinute;
        // The last two bytes are zero padding that brings the block to eight bytes.
        timeByte[6] = 0x00;
        timeByte[7] = 0x00;
        String timeString = HexUtil.formatHexString(timeByte,true);
        Log.i(TAG, "sendTime: "+timeString);

        // This frame is written directly through changeState rather than bleSendFrame, so no
        // handler message results.
        byte[] frame = BleFrameUtil.setMowerTime(timeString);
        changeState(frame);
    }

    private void changeState(byte[] startOrPendFlag) {
        // Writes happen only while mBleDevice is connected; otherwise the frame is dropped without
        // notice. Exceptions from the write call are caught and ignored, and the callback only
        // logs.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        characteristic.getUuid().toString(),
                        startOrPendFlag,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess() {
                                // 发送数据到设备成功
                                MyLog.i(TAG, "onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                // 发送数据到设备失败
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                            }
                        });
            } catch (Exception e) {
            }
        }
    }

    private void initBle(){
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            // Services come from the device's GATT; only the service and characteristic with these
            // UUIDs are kept, compared ignoring case.
            List<BluetoothGattService> serviceList = BleManager.getInstance().getBluetoothGatt(mBleDevice).getServices();
            for (BluetoothGattService service : serviceList) {
                MyLog.i(TAG, "此设备服务为：" + service.getUuid().toString());
                if (service.getUuid().toString().equalsIgnoreCase(
                        "49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    bluetoothGattService = service;
                    List<BluetoothGattCharacteristic> chalist = service.getCharacteristics();
                    for (BluetoothGattCharacteristic c : chalist) {
                        if (c.getUuid().toString().equalsIgnoreCase(
                                "49535343-1E4D-4BD9-BA61-23C647249616"))
                            characteristic = c;
                    }
                }
            }

            // A failed lookup is only logged, and the fields stay null.
            if (bluetoothGattService == null || characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        } else {
            Toast.makeText(getContext(), "sorry,disconnect!", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkBleDevice() {
        // With no connected device, mBleDevice stays null; with several, the first one returned is
        // used.
        if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {
            MyLog.i(TAG, "无连接设备");
        } else {
            mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
            MyLog.i(TAG, "当前连接设备" + mBleDevice.getMac());
        }
    }

    private void delay(int millis) {
        try {
            // Blocks the calling thread for the given milliseconds; an interrupt ends the wait
            // early and is only printed.
            Thread.currentThread().sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }}

    private void showNormalDialog(){
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(getContext());
        normalDialog.setTitle(getString(R.string.dialog_working_time));
        normalDialog.setPositiveButton(getString(R.string.label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The frames are rebuilt from the current list at confirmation time,
                            // with the same out-of-range toast as the send button.
                            setWorkTimeByte = assembleToFrame(workTimeList);
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setWorkTime(setWorkTimeByte[0]);
                    }
                });
        normalDialog.setNegativeButton(getString(R.string.label_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // 显示
        normalDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SettingDetailActivity because the cast fails otherwise, and a null
        // activity aborts attach.
        mActivity = (SettingDetailActivity) getActivity();
        if (mActivity == null) {
            throw new IllegalStateException("Activity null");
        }

        // The activity's refresh view triggers a work-time query and installs the same handler as
        // queryWorkTime, so a later send can chain its second frame.
        mActivity.getRefreshView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHandler = new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        MyLog.i("mainHandler","WorkingTimeFragment");
                        // -1：写失败；4/5：设置第一/二条写成功；6：查询写成功
                        switch (msg.what){
                            case WRITE_FAILED_MSG:
                                MyLog.i(TAG,"收到写失败消息");
                                break;
                            case BleFrameUtil.WORK_TIME_SETTING1:
                                MyLog.i(TAG,"收到设置第一条写成功消息");
                                setWorkTime(setWorkTimeByte[1]);
                                break;
                            case BleFrameUtil.WORK_TIME_SETTING2:
                                MyLog.i(TAG,"收到设置第二条写成功消息");
                                break;
                            case BleFrameUtil.WORK_TIME_QUERY:
                                MyLog.i(TAG,"收到查询写成功消息");
                                break;
                        }
                    }
                };
                byte queryContent[] = BleFrameUtil.queryWorkTime();
                bleSendFrame(queryContent,mainHandler);
            }
        });
    }


    private class SendTimeFrameRunnable implements Runnable{
        private byte[] byteFrame;
        private Handler handler;
        public SendTimeFrameRunnable(byte[] byteFrame,Handler handler){
            this.byteFrame = byteFrame;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Runs off the main thread; the 100 ms sleep delays each frame before bleSendFrame,
            // and an interrupt only shortens the wait.
            MyLog.i(TAG, "run: "+HexUtil.formatHexString(byteFrame));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bleSendFrame(byteFrame,handler);
        }
    }
}
