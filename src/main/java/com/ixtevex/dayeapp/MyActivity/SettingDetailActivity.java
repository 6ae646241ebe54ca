/*
 * Shows one of seven device settings pages, picked by an Intent extra, and links each page to the
 * one Bluetooth LE device that is connected. onCreate finds that device and looks up a fixed GATT
 * service and write characteristic on it. It then registers for data and disconnect events, adds
 * every page fragment hidden, and shows the requested page. Pages reach the device, service and
 * characteristic through the getters. Frames the device sends back arrive in dataChange and go to
 * the page that handles that reply type. On resume the visible page is asked to query its current
 * values, and a disconnect closes the screen.
 */
package com.ixtevex.dayeapp.MyActivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyFragment.LanguageFragment;
import com.ixtevex.dayeapp.MyFragment.MowerCutFragment;
import com.ixtevex.dayeapp.MyFragment.PinSetFragment;
import com.ixtevex.dayeapp.MyFragment.SecondaryAreaFragment;
import com.ixtevex.dayeapp.MyFragment.TimeFragment;
import com.ixtevex.dayeapp.MyFragment.UpdateFragment;
import com.ixtevex.dayeapp.MyFragment.WorkingTimeFragment;
import com.ixtevex.dayeapp.Ob.ConnectOb;
import com.ixtevex.dayeapp.Ob.ConnectObManager;
import com.ixtevex.dayeapp.Ob.DataOb;
import com.ixtevex.dayeapp.Ob.DataObManager;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the seven settings pages as fragments stacked in one container and routes each decoded
 * device frame to the page that owns it. The page constants double as indexes into fragmentlist,
 * titleString and refreshString, so all four must stay in the same order.
 */
public class SettingDetailActivity extends BaseActivity implements DataOb,ConnectOb {
    private static final String TAG = "bleWrite";
    /**
     * Intent extra key that carries the starting page index; actionStart writes it and
     * initFragment reads it.
     */
    public static final String SETTING_PAGE_NUM="com.ixtevex.dayeapp.settingdetailActivity.pageNum";
    public static final int SETTING_LANGUAGE_EXTRA=0;
    public static final int SETTING_WORKTIME_EXTRA=1;
    public static final int SETTING_SECONDARY_EXTRA=2;
    public static final int SETTING_MOWER_CUT=3;
    public static final int SETTING_PIN=4;
    public static final int SETTING_UPDATE=5;
    public static final int SETTING_TIME=6;
    private Button titleBack;
    private TextView refresh;
    private TextView title;
    private String[] refreshString;
    private String[] titleString;
    /**
     * The first connected device reported by BleManager, or null if no device was connected when
     * the screen started or after a disconnect.
     */
    private BleDevice mBleDevice;
    private FragmentManager fm;
    private List<Fragment> fragmentlist=new ArrayList<> ();
    /**
     * Index of the visible page; it also picks which page getDefaultData queries on resume.
     */
    private int currentPage=0;
    /**
     * Set by initBle when the device exposes the expected service; null if the device does not
     * expose it, and null again after a disconnect.
     */
    private BluetoothGattService bluetoothGattService;
    /**
     * Characteristic inside that service that the child pages write to, read by them through
     * getCharacteristic.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Binds the title bar and loads the per-page title and refresh strings; it must run before
     * changePage, which indexes both arrays.
     */
    private void initView(){
        //设置标题返回键
        titleBack = findViewById (R.id.title_back);
        titleBack.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                finish ();
            }
        });

        //设置标题刷新按键，并在不同页面改变其显示与功能。
        refresh=findViewById (R.id.btn_working_time_refresh);
        title=findViewById (R.id.title_text);
        Context context=getApplicationContext ();
        // Only the work time page has a refresh label; the other entries are null, so setText
        // leaves the refresh view empty on those pages.
        refreshString= new String[]{null, context.getString (R.string.search_refresh), null,null,null,null,null};
        // One title per page, in the same order as the page constants.
        titleString=new String[]{context.getString (R.string.label_language),
                context.getString (R.string.label_Work_time),context.getString (R.string.label_secondary_area),
                context.getString (R.string.label_mower_cut),context.getString (R.string.label_pin_setting),context.getString (R.string.label_update),
                context.getString (R.string.label_time)};
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initFragment makes every page afresh, so none is restored from the saved state beside them.
        super.onCreate (null);

        setContentView (R.layout.setting_detail_layout);
        // initView comes first so that the changePage call at the end of initFragment finds the
        // title views. The device lookup and initBle set the fields before the pages are created,
        // because each child page copies them from this activity in its own onCreate.
        initView ();
        checkBleDevice();
        initBle();

        // Both observers are removed again in onDestroy.
        ConnectObManager.getInstance ().addObserver(this);
        DataObManager.getInstance ().addObserver (this);
        fm=getSupportFragmentManager ();
        initFragment();
    }

    /**
     * Takes the first connected device; if several are connected the others are ignored, and if
     * none are, mBleDevice stays null.
     */
    private void checkBleDevice() {
        // 获取当前设备
        List<BleDevice> allConnectedDevice = BleManager.getInstance ().getAllConnectedDevice ();
        if (allConnectedDevice.size () ==0){
            MyLog.i (TAG,"无连接设备");
        }else {
            mBleDevice = BleManager.getInstance ().getAllConnectedDevice ().get (0);
            MyLog.i (TAG,"当前连接设备"+mBleDevice.getMac ());
        }

    }

    @Override
    protected void onStart() {
        super.onStart ();

    }

    @Override
    protected void onResume() {
        super.onResume ();
        // Runs each time the screen comes back to the front, so the visible page re-reads its
        // values from the device every time.
        getDefaultData();
    }

    /**
     * Asks the visible page to send its query frame; the PIN and update pages fall to the default
     * branch and send nothing. The reply arrives later through dataChange.
     */
    private void getDefaultData() {
        MyLog.i (TAG, "updateFragment: "+currentPage);
        switch (currentPage){
            case SETTING_LANGUAGE_EXTRA:
                ((LanguageFragment)(fragmentlist.get(SETTING_LANGUAGE_EXTRA))).queryLanguage();
                break;
            case SETTING_WORKTIME_EXTRA:
                ((WorkingTimeFragment)(fragmentlist.get(SETTING_WORKTIME_EXTRA))).queryWorkTime();
                break;
            case SETTING_SECONDARY_EXTRA:
                ((SecondaryAreaFragment)(fragmentlist.get(SETTING_SECONDARY_EXTRA))).queryArea();
                break;
            case SETTING_MOWER_CUT:
                ((MowerCutFragment)(fragmentlist.get (SETTING_MOWER_CUT))).queryMowerCut();
                break;
            case SETTING_TIME:
                ((TimeFragment)(fragmentlist.get (SETTING_TIME))).queryTime();
                break;
            default:
                break;
        }
    }

    /**
     * Needs mBleDevice from checkBleDevice. When the device is not connected it shows a toast and
     * finishes. Otherwise it walks the GATT services for the fixed service UUID, then looks inside
     * it for the fixed characteristic UUID, comparing both without regard to case.
     */
    private void initBle() {
        if (!BleManager.getInstance ().isConnected (mBleDevice)){
            Toast.makeText (SettingDetailActivity.this,"sorry,disconnect!",Toast.LENGTH_SHORT).show ();
            finish ();
        }else {

            BluetoothGatt bluetoothGatt = BleManager.getInstance ().getBluetoothGatt (mBleDevice);
            List<BluetoothGattService> services = bluetoothGatt.getServices ();
            for (BluetoothGattService service:services) {

                MyLog.i (TAG,"此设备服务为："+service.getUuid ().toString ());
                if (service.getUuid ().toString ().equalsIgnoreCase ("49535343-fe7d-4ae5-8fa9-9fafd205e455")){
                    bluetoothGattService =service;
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics ();
                    for (BluetoothGattCharacteristic characteristic:characteristics) {
                        // If more than one characteristic in the service matches, the last match
                        // is kept.
                        if (characteristic.getUuid ().toString ().equalsIgnoreCase ("49535343-1E4D-4BD9-BA61-23C647249616")){
                            this.characteristic =characteristic;
                        }
                    }
                }
            }
            // A missing service or characteristic is only logged; the screen stays open and the
            // getters return null.
            if (bluetoothGattService==null||characteristic==null){
                MyLog.i (TAG,"没找到特定服务或特征值！");
            }
        }
    }

    /**
     * Creates the pages in the order of the page constants, so fragmentlist.get with a constant
     * returns the matching page type; the casts in getDefaultData and sendToChildFragment depend
     * on this order.
     */
    private void initFragment() {
        LanguageFragment languageFragment = new LanguageFragment ();
        WorkingTimeFragment workingTimeFragment=new WorkingTimeFragment ();
        SecondaryAreaFragment secondaryAreaFragment=new SecondaryAreaFragment ();
        MowerCutFragment mowerCutFragment=new MowerCutFragment ();
        PinSetFragment pinSetFragment=new PinSetFragment ();
        UpdateFragment upgradeFragment= new UpdateFragment ();
        TimeFragment timeFragment=new TimeFragment ();


        fragmentlist.add (languageFragment);
        fragmentlist.add (workingTimeFragment);
        fragmentlist.add (secondaryAreaFragment);
        fragmentlist.add (mowerCutFragment);
        fragmentlist.add (pinSetFragment);
        fragmentlist.add (upgradeFragment);
        fragmentlist.add (timeFragment);
        for (Fragment fragment:fragmentlist) {
            // Each page is added and hidden at once, so all seven stay in the container and
            // switching later only changes which one is visible.
            fm.beginTransaction().add(R.id.setting_detail_fragment,fragment).hide(fragment).commit();
        }
        Intent intent = getIntent ();
        // Without the extra the language page, index 0, opens.
        int pageNum = intent.getIntExtra (SETTING_PAGE_NUM,SETTING_LANGUAGE_EXTRA);
        changePage(pageNum);
    }

    /**
     * The title and refresh arrays are indexed before updateFragment checks the range, so a
     * pageNum outside 0..6 throws here.
     */
    public void changePage(int pageNum){
        currentPage=pageNum;
        //刷新标题
        title.setText(titleString[currentPage]);
        //刷新按钮
        refresh.setText(refreshString[currentPage]);
        //切换当前碎片页面
        updateFragment(currentPage);
    }

    /**
     * 切换碎片
     * @param currentPage
     */
    private void updateFragment(int currentPage) {
        // Example: with seven pages, an index of 7 is greater than 6 and returns without changing
        // what is shown.
        if (currentPage>fragmentlist.size()-1) {
            return;
        }
        // Commits one transaction per page, showing the chosen index and hiding every other page,
        // so exactly one page is visible afterwards.
        for (int i=0;i<fragmentlist.size();i++){
            FragmentTransaction fragmentTransaction = fm.beginTransaction ();
            Fragment fragment = fragmentlist.get (i);
            if (i==currentPage){
                fragmentTransaction.show (fragment);
            }else {
                fragmentTransaction.hide (fragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Called by DataObManager for every frame received. BleFrameUtil.getDataField reads the frame
     * just parsed by getReturnFrameType, so the two calls must stay in this order. A malformed
     * frame only logs, and the raw hex is logged in every case.
     */
    @Override
    public void dataChange(byte[] data) {
        try {
            int returnFrameType = BleFrameUtil.getReturnFrameType(data);
            byte[] dataField = BleFrameUtil.getDataField ();
            sendToChildFragment(returnFrameType,dataField);
        } catch (Exception e) {
            MyLog.i (TAG, "error"+e.getMessage ());
            e.printStackTrace();
        }
        MyLog.i (TAG, "dataChange: "+HexUtil.formatHexString (data,true));
    }


    /**
     * Sends each reply type to the page that owns it, casting the list entry to that page's class;
     * reply types with no case are dropped.
     */
    private void sendToChildFragment(int returnFrameType, byte[] dataField) {
        switch (returnFrameType){
            case BleFrameUtil.MOWER_TIME_GET://机器时间查询返回
                ((TimeFragment) fragmentlist.get (SETTING_TIME)).updateUI(dataField);
                break;
            case BleFrameUtil.MOWER_LANGUAGE_GET://默认语言查询返回，处理数据并发送给语言页面
                LanguageFragment languageFragment =(LanguageFragment) fragmentlist.get(SETTING_LANGUAGE_EXTRA);
                // The language reply uses only its first data byte; an empty data field throws
                // here, and dataChange catches and logs it.
                languageFragment.updateUI(dataField[0]);
                break;
            case BleFrameUtil.WORK_TIME_QUERY_BACK1://工作开始时间查询返回
                WorkingTimeFragment workingTimeFragment = ((WorkingTimeFragment) fragmentlist.get (SETTING_WORKTIME_EXTRA));
                // Work time replies come as two frame types: the start-time reply goes to
                // transformToListFirst and the time-slot reply to updateUI on the same page.
                workingTimeFragment.transformToListFirst (dataField);
                break;
            case BleFrameUtil.WORK_TIME_QUERY_BACK2://工作时间段返回
                workingTimeFragment = ((WorkingTimeFragment) fragmentlist.get (SETTING_WORKTIME_EXTRA));
                workingTimeFragment.updateUI(dataField);
                break;
            case BleFrameUtil.PIN_SET_BACK://修改PIN码
                PinSetFragment pinSetFragment = (PinSetFragment) fragmentlist.get (SETTING_PIN);
                pinSetFragment.pinSetNotify(dataField);
                break;
            case BleFrameUtil.AREA_MESSAGE_BACK:
                SecondaryAreaFragment secondaryAreaFragment = (SecondaryAreaFragment) fragmentlist.get (SETTING_SECONDARY_EXTRA);
                secondaryAreaFragment.updateUI(dataField);
                break;
            case BleFrameUtil.MOWER_CUT_QUERY_BACK:
                MowerCutFragment mowerCutFragment = (MowerCutFragment) fragmentlist.get (SETTING_MOWER_CUT);
                mowerCutFragment.updateUI(dataField);
                break;
            // The four update types fall through to one branch, and the update page gets only the type,
            // not the data.
            case BleFrameUtil.UPDATE_START:

            case BleFrameUtil.UPDATE_PER_OK:

            case BleFrameUtil.UPDATE_PER_ERROR:

            case BleFrameUtil.UPDATE_COMPLETE:
                UpdateFragment updateFragment = (UpdateFragment) fragmentlist.get (SETTING_UPDATE);
                updateFragment.analyzeReturn(returnFrameType);
                break;
            default:
                break;
        }
    }

    
    /**
     * Child pages read these three getters when they are created; each value can be null, as set
     * by checkBleDevice, initBle or disConnected.
     */
    public BleDevice getBleDevice(){
        return mBleDevice;
    }

    public BluetoothGattService getBluetoothGattService(){
        return bluetoothGattService;
    }
    
    public BluetoothGattCharacteristic getCharacteristic(){
        return characteristic;
    }


    /**
     * 对外提供跳转接口
     */
    public static void actionStart(Context context, int pageNum) {
        // pageNum should be one of the page constants, since changePage indexes the string arrays
        // with it.
        Intent intent = new Intent (context,SettingDetailActivity.class);
        intent.putExtra (SETTING_PAGE_NUM, pageNum);
        context.startActivity (intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy ();
        DataObManager.getInstance ().deleteObserver (this);
        ConnectObManager.getInstance ().deleteObserver (this);
    }

    @Override
    public void disConnected(BleDevice device) {
        MyLog.i (TAG, "disConnected: ");
        Toast.makeText (SettingDetailActivity.this,"设备"+device.getName ()+"断开",Toast.LENGTH_SHORT).show ();
        // Clearing these fields does not reach the child pages, which keep the copies taken in
        // their own onCreate; finish then closes the screen.
        mBleDevice=null;
        bluetoothGattService=null;
        characteristic=null;
        finish ();
    }

    /**
     * Gives access to the title-bar refresh view, whose text changePage sets for each page.
     */
    public View getRefreshView() {
        return refresh;
    }
}
