/*
 * Hosts the five pages of a connected mower as fragments and acts as their single channel to the
 * BLE device. On creation it subscribes to the connection and data observers, takes the first
 * connected device, looks up one GATT service and characteristic, then adds all fragments hidden
 * and shows the status page. Incoming frames arrive through dataChange, are split by BleFrameUtil
 * and routed to the info and status fragments by type. Page switches through changePage start or
 * stop the status fragment's polling timer, and the fragment list order defines the page numbers
 * used throughout.
 */
package com.ixtevex.dayeapp.MyActivity;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.MyFragment.ControlFragment;
import com.ixtevex.dayeapp.MyFragment.InfoFragment;
import com.ixtevex.dayeapp.MyFragment.ManuallyFragment;
import com.ixtevex.dayeapp.MyFragment.SettingFragment;
import com.ixtevex.dayeapp.MyFragment.StatusFragment;
import com.ixtevex.dayeapp.Ob.ConnectOb;
import com.ixtevex.dayeapp.Ob.ConnectObManager;
import com.ixtevex.dayeapp.Ob.DataOb;
import com.ixtevex.dayeapp.Ob.DataObManager;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;
import com.ixtevex.dayeapp.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 此Activity 为控制多个Fragment 且该Fragment能收集到数据的主界面
 * 子Fragment 收集数据的通道为控制的本Activity
 * 所有子Fragment的Class 放入同一文件夹下
 */
public class FragCollectionActivity extends BaseActivity implements ConnectOb , DataOb {

    private static final String TAG = "FragCollectionActivity";
    public static final String FRAGACTIVITY_BLE_DEVICE = "com.ixtevex.dayeapp.MyActivity.FragCollectionActivity.ble_device";
    /**
     * Preference key under which the ordinal of the detected mowerType is stored.
     */
    public static final String MOWER_TYPE_KEY = "com.thingcom.userId";

    private LinearLayout mInfoBtn;
    private LinearLayout mStatusBtn;
    private LinearLayout mSettingBtn;
    private TextView     titleText;
    private Button       titleButton;


    private BluetoothGattService    bluetoothGattService; //服务
    private BluetoothGattCharacteristic characteristic;
    private Context thisActivityContext;

    private FragmentManager fm;

    /**
     * Index order is fixed by initFragment (0 info, 1 status, 2 setting, 3 control, 4 manually),
     * and the casts elsewhere depend on it.
     */
    public List<Fragment> fragmentlist = new ArrayList<>();           //存放展示子Fragment
    public boolean notifySuccess = false;           //判断特征值的notify接收数据通道是否打开
    private BleDevice mBleDevice;
    private boolean  isConnect;       //判断设备是否已连接
    private int currentPage = 0;    //保存当前所展示的fragment
    private String[] titleArray;

    /**
     * Static, so the last detected type outlives this activity and is shared with any other
     * instance; it keeps its value when a frame carries an unknown type code.
     */
    public static MowerType  mowerType = MowerType.STANDARD_VERSION_ROLA;
    public int  version1 = 0;

    /**
     * Observers are registered before the device check, and initView and initFragment still run
     * after initBle calls finish(), because finish() does not return early from onCreate.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initFragment makes every page afresh, so none is restored from the saved state beside them.
        super.onCreate(null);
        setContentView(R.layout.frag_colloction_layout);

        Context context = getApplicationContext();
        titleArray = new String[5];
        titleArray[0] = context.getString(R.string.label_tab_info);
        titleArray[1] = context.getString(R.string.label_tab_status);
        titleArray[2] = context.getString(R.string.label_tab_setting);
        titleArray[3] = context.getString(R.string.label_mower_control);
        titleArray[4] = context.getString(R.string.label_manually_control);

        fm = getSupportFragmentManager();
        thisActivityContext = this;
        //订阅观察者
        ConnectObManager.getInstance().addObserver(this);
        DataObManager.getInstance().addObserver(this);
        checkBleDevice();
        initBle();

        initView();
        initFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 检查确认当前蓝牙状态
     */
    private void checkBleDevice() {
        List<BleDevice> bleDeviceList = BleManager.getInstance().getAllConnectedDevice();
        // With several connected devices only the first one in the list is used.
        if (bleDeviceList.size() == 0) {
            MyLog.i(TAG, "无连接设备");
            isConnect = false;
        } else {
            //获取当前默认连接的设备
            mBleDevice = bleDeviceList.get(0);
            MyLog.i(TAG, "当前连接设备" + mBleDevice.getMac());
            isConnect = true;
        }
    }

    /**
     * 初始化蓝牙服务与特征值
     */
    private void initBle() {
        // When this branch runs, finish() only schedules closing, so the rest of onCreate still
        // runs with null service and characteristic.
        if (!BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(getApplicationContext(), "sorry,disconnect!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            List<BluetoothGattService> gattServices = BleManager.getInstance().getBluetoothGatt(mBleDevice).getServices();

            // Every service is scanned, so if more than one matches, the last match wins.
            for (BluetoothGattService bluetoothGattService : gattServices) {
                MyLog.i(TAG, "此设备服务为：" + bluetoothGattService.getUuid().toString());
                if (bluetoothGattService.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    this.bluetoothGattService = bluetoothGattService;
                    //读取特征值
                    List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                    // The characteristic is searched only inside the matching service.
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            characteristic = bluetoothGattCharacteristic;
                        }
                    }
                }
            }

            // A missing service or characteristic is only logged; the getters then return null to
            // the fragments.
            if (this.bluetoothGattService == null || characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }
    }


    /**
     * 时刻约定好数据的发送接受格式,应为第一层数据的接收处理,应统一格式发送接收,处理其他信息
     */
    @Override
    public void dataChange(byte[] data) {
        // Any exception from parsing or routing, such as a short frame, is caught and logged as a
        // malformed frame instead of reaching the observer manager.
        try {
            MyLog.i(TAG,"dataChange: "+ HexUtil.formatHexString(data,true));
            // Java evaluates arguments left to right, so getReturnFrameType(data) runs before the
            // no-argument getDataField(), which relies on the frame having been parsed first.
            sendToChildFragment(BleFrameUtil.getReturnFrameType(data), BleFrameUtil.getDataField());
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.i(TAG,"收到数据格式不对 ："+HexUtil.formatHexString(data));
        }
    }

    /**
     * 数据进行解析分离 并把数据放入不同的需求fragment中
     */
    private void sendToChildFragment(int type, byte[] data) {
        // Only BASE_INFO is handled; every other frame type is ignored.
        switch (type) {
            case BleFrameUtil.BASE_INFO:
                //  状态
                ((StatusFragment) fragmentlist.get(1)).updateUI(data);
                //  基本信息
                ((InfoFragment) fragmentlist.get(0)).updateMowerVersion(data);

                // formatHexString without separators gives two characters per byte, so characters
                // 8 to 9 are the fifth byte of the data field; for example, a fifth byte of 0x02
                // gives "02", parses to 2 and selects STANDARD_VERSION_42.
                String subData = HexUtil.formatHexString(data).substring(8, 10);
                int hexData = Integer.parseInt(subData, 16);
                switch (hexData) {
                    //简单版 35cm
                    case 0x00:
                        mowerType = MowerType.SIMPLE_VERSION_35;
                        break;
                    //标准版 35 cm
                    case 0x01:
                        mowerType = MowerType.STANDARD_VERSION_35;
                        break;
                    //标准版 42 cm
                    case 0x02:
                        mowerType = MowerType.STANDARD_VERSION_42;
                        break;
                    case 0x03:
                        mowerType = MowerType.STANDARD_VERSION_ROLA;
                        break;
                    default:
                        break;
                }

                // The ordinal is written even when the code was unknown, so the previously held
                // type is stored again.
                PreferencesUtil.getInstance(getApplicationContext()).putInt(MOWER_TYPE_KEY, mowerType.ordinal());
                break;
        }
    }

    /**
     * 初始化通用的组件
     */
    private void initView() {
        mInfoBtn = findViewById(R.id.info_btn);
        mStatusBtn = findViewById(R.id.status_btn);
        mSettingBtn = findViewById(R.id.setting_btn);
        titleText = findViewById(R.id.title_text);
        titleButton = findViewById(R.id.title_back);

        // One shared listener handles all tab buttons and the title back button by view id.
        ViewChangeListener viewChangeListener = new ViewChangeListener();
        mInfoBtn.setOnClickListener(viewChangeListener);
        mSettingBtn.setOnClickListener(viewChangeListener);
        mStatusBtn.setOnClickListener(viewChangeListener);
        titleButton.setOnClickListener(viewChangeListener);
    }

    /**
     * 切化不同页面显示不同的fragment
     *
     * @param page 0 信息；1 状态；2 配置；3 控制；4 手动控制
     */
    public void changePage(int page) {
        // currentPage is updated before the connection check, so back navigation follows the
        // requested page even when the switch is refused.
        currentPage = page;

        // Opening the setting page calls showUpdateBt on the info fragment, not on the setting
        // fragment.
        if (page == 2) {
            ((InfoFragment) fragmentlist.get(0)).showUpdateBt();
        }

        //界面发生变化 需暂停或继续询问数据
        if (page != 1) {
            if (page == 0) {
                ((InfoFragment) fragmentlist.get(0)).queryInfo();
            }
            //  暂停发送询问
            ((StatusFragment) fragmentlist.get(1)).cancelTimer();
        } else {
            ((StatusFragment) fragmentlist.get(1)).setTimerTask();
        }

        // These fragment side effects have already happened, so while disconnected the timer still
        // starts or stops but the title and visible fragment stay unchanged.
        if (!isConnect) {
            showDisconnect();
            return;
        } else {
            //导航修改
            titleText.setText(titleArray[page]);

            updateFragment(page);
        }
    }


    /**
     * Pages outside the list are ignored; for page 3 with five fragments, index 3 is shown and the
     * other four are hidden.
     */
    private void updateFragment(int page) {
        if (page > fragmentlist.size() - 1)
            return;
        //切换
        for (int i = 0; i < fragmentlist.size(); i++) {
            // Each fragment gets its own committed transaction rather than one combined one.
            FragmentTransaction beginTransaction = fm.beginTransaction();
            Fragment fragment = fragmentlist.get(i);
            if (i == page) {
                beginTransaction.show(fragment);
            } else {
                beginTransaction.hide(fragment);
            }
            beginTransaction.commit();
        }
    }


    /**
     * 初始化子Fragment的信息
     */
    private void initFragment() {
        InfoFragment infoFragment = new InfoFragment();
        StatusFragment statusFragment = new StatusFragment();
        SettingFragment settingFragment = new SettingFragment();
        //跳转到控制界面的fragment
        ControlFragment controlFragment = new ControlFragment();
        ManuallyFragment manuallyFragment = new ManuallyFragment();
        fragmentlist.add(infoFragment);
        fragmentlist.add(statusFragment);
        fragmentlist.add(settingFragment);
        fragmentlist.add(controlFragment);
        fragmentlist.add(manuallyFragment);

        // Every fragment is added hidden into the same container, so changePage(1) below is what
        // first makes the status page visible and starts its timer.
        for (Fragment fragment : fragmentlist) {
            fm.beginTransaction().add(R.id.mower_fragment, fragment).hide(fragment).commit();
        }
        //切换到状态页面
        changePage(1);
    }


    /**
     * 唯一启动此activity
     */
    public static void actionStart(Context context, String bleDevice) {
        // The device extra is always an empty string; the activity reads the device from
        // BleManager instead.
        Intent intent = new Intent(context, FragCollectionActivity.class);
        intent.putExtra(FRAGACTIVITY_BLE_DEVICE, "");
        context.startActivity(intent);
    }

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public BluetoothGattService getBluetoothGattService() {
        return bluetoothGattService;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * 取消订阅
     */
    @Override
    protected void onDestroy() {
        // Unsubscribing keeps the observer managers from calling this destroyed activity; the
        // status timer is cancelled so it stops requesting data from the device.
        super.onDestroy();
        //取消订阅
        ConnectObManager.getInstance().deleteObserver(this);
        DataObManager.getInstance().deleteObserver(this);

        //取消持续向设备请求
        ((StatusFragment) fragmentlist.get(1)).cancelTimer();
    }

    @Override
    public void disConnected(BleDevice device) {

        Toast.makeText(thisActivityContext, device.getName() + " "+getString(R.string.disconnect_label), Toast.LENGTH_SHORT).show();
        // Clearing these fields makes getBleDevice, getBluetoothGattService and getCharacteristic
        // return null, and isConnect false blocks later page switches.
        mBleDevice = null;
        bluetoothGattService = null;
        characteristic = null;
        isConnect = false;

        ((StatusFragment) fragmentlist.get(1)).mConnectButton.setBackground(getDrawable(R.drawable.bt_shap_unconnect));
        ((StatusFragment) fragmentlist.get(1)).mConnectLabel.setText(R.string.label_bluetooth_disconnected);
    }


    /**
     * 设备断开连接后 调用此方法
     */
    public void showDisconnect() {
        Toast.makeText(this, R.string.label_bluetooth_disconnected, Toast.LENGTH_SHORT).show();
    }


    /**
     * 绑定此Activity的返回按钮
     */
    @Override
    public void onBackPressed() {

        // The same as the title's back button.
        goBack();
    }

    /**
     * 控制页面返回状态页面，手动控制页面返回控制页面，其余关闭
     */
    private void goBack() {
        if (currentPage == 3) {
            changePage(1);
        } else if (currentPage == 4) {
            changePage(3);
        } else {
            finish();
        }
    }


    /**
     * view 点击事件，用于切换显示页面
     */
    private class ViewChangeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.info_btn:
                    changePage(0);
                    break;
                case R.id.status_btn:
                    changePage(1);
                    break;
                case R.id.setting_btn:
                    changePage(2);
                    break;

                case R.id.title_back:
                    goBack();
                    break;
                default:
                    break;
            }
        }

    }
}
