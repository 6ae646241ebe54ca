/*
 * Shows the app's version name and the mower's firmware version, and decides whether the settings
 * page offers a firmware update. queryInfo writes a query frame over BLE, and a reply handed to
 * updateMowerVersion(byte[]) is decoded into the static mowerVersionGet array, shown, saved to the
 * "VERSION" preferences when it changed, and followed by showUpdateBt. That array is the shared
 * state: getVersionFromSp fills it in onCreate from the saved text, the no-argument
 * updateMowerVersion redraws it on each resume, judgeVersion compares it with
 * MainActivity.mowerVersion, and an UpdateCompleteEvent saves it again. onCreate must run before
 * any reply is handled, because it sets the preferences handle.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.EventBus.EventBusUtils;
import com.ixtevex.dayeapp.EventBus.UpdateCompleteEvent;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfoFragment extends Fragment {
    private static final String TAG = "InfoFragment";
    private TextView mowerVersion;
    private TextView appVersion;

    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private FragCollectionActivity activityParent;

    public final static String MOWER_VERSION = "com.ixtevex.dayeapp.MyFragment.mower_version";

    /**
     * Four version parts, each 0 to 255, decoded from the mower or read back from preferences;
     * being static, the value outlives this fragment and judgeVersion can read it without an
     * instance, and every part is 0 until one of those sources fills it.
     */
    public static int[] mowerVersionGet = new int[4];
    /**
     * Set in getVersionFromSp; updateMowerVersion(byte[]) and setVersionToSp both use it, so
     * neither may run before onCreate.
     */
    private SharedPreferences sp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a FragCollectionActivity; any other host makes this cast throw.
        activityParent = (FragCollectionActivity) getActivity();
        // Loads the saved version before the first onResume, so the mower line shows the last
        // known value before the mower answers.
        getVersionFromSp();
        EventBusUtils.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The BLE handles are read again on every resume, so queryInfo uses what the host holds
        // now; a query before the first resume would find them null.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
        initView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_layout, container, false);
        appVersion = view.findViewById(R.id.info_app_version);
        mowerVersion = view.findViewById(R.id.info_mower_version);
        return view;
    }


    public void queryInfo() {
        // When the device is not connected nothing is sent and the user gets no message.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                // Only the query is written here; no reply is read in this method.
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
                                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                // An exception while starting the write, such as from a null service or
                // characteristic, ends in the same failure toast as a failed write.
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The reply must hold at least eight bytes, or the lookup of parts 4 to 7 runs past the end of
     * the split array.
     */
    public void updateMowerVersion(byte[] response) {
        MyLog.i(TAG, "updateMowerVersion: " + HexUtil.formatHexString(response, true));
        // Spaced hex text split on spaces gives one two-digit hex string per byte, so
        // responseStr[i] is byte i.
        String[] responseStr = HexUtil.formatHexString(response, true).split(" ");
        // Software version: bytes 4..7
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("V");
        for (int i = 4; i < 8; i++) {
            int temp = Integer.parseInt(responseStr[i], 16);
            mowerVersionGet[i - 4] = temp;
            stringBuilder.append(temp);
            if (i != 8 - 1) {
                stringBuilder.append(".");
            }
        }
        StringBuilder textString = new StringBuilder("Mower software version: V1.0");
        textString.delete(24, textString.length());
        textString.append(stringBuilder.toString());
        mowerVersion.setText(textString);
        Log.i(TAG, "updateMowerVersion1: " + textString);
        String mowerVersionTemp = sp.getString(MOWER_VERSION, "");
        if (mowerVersionTemp.equals(stringBuilder.delete(0, 1).toString())) {
            Log.i(TAG, "updateMowerVersion mowerVersion: " + mowerVersionTemp);
            Log.i(TAG, "updateMowerVersion: stbuilder" + stringBuilder.toString());
            Log.i(TAG, "updateMowerVersion: 不存");
        } else {
            setVersionToSp();
            Log.i(TAG, "updateMowerVersion mowerVersion: " + mowerVersionTemp);
            Log.i(TAG, "updateMowerVersion: stbuilder" + stringBuilder.toString());
            Log.i(TAG, "updateMowerVersion: 存");
        }
        // Runs after every reply, changed or not, so the update button follows the latest mower
        // version.
        showUpdateBt();
    }

    /**
     * Redraws the mower line from mowerVersionGet alone with no BLE traffic, keeping the same
     * 24-character prefix and taking the version text from UpdateFragment.versionString.
     */
    public void updateMowerVersion() {
        StringBuilder stringBuilder = new StringBuilder("Mower software version: V1.0");
        stringBuilder.delete(24, stringBuilder.length());
        stringBuilder.append(UpdateFragment.versionString(mowerVersionGet));
        mowerVersion.setText(stringBuilder);
        Log.i(TAG, "updateMowerVersion2: " + stringBuilder);
    }

    /**
     * Shows the update button when the mower's version is older than the app's, and hides it
     * otherwise. This relies on fragmentlist index 2 being a SettingFragment.
     */
    public void showUpdateBt() {
        if (judgeVersion()) {
            ((SettingFragment) activityParent.fragmentlist.get(2)).bt_update.setVisibility(View.VISIBLE);
        } else {
            ((SettingFragment) activityParent.fragmentlist.get(2)).bt_update.setVisibility(View.INVISIBLE);
        }
    }

    private void getVersionFromSp() {
        // A private preferences file named "VERSION" holds the mower version string.
        sp = getContext().getSharedPreferences("VERSION", Context.MODE_PRIVATE);//存储割草机版本信息
        String mowerVersionTemp = sp.getString(MOWER_VERSION, "");
        // An empty string means nothing was saved yet, and the array keeps its current values.
        if (!mowerVersionTemp.equals("")) {
            String[] split = mowerVersionTemp.split("[.]");
            // Only text with exactly four parts is loaded, anything else leaves the array
            // unchanged; the dot sits in a character class because split takes a regular
            // expression, where a bare dot matches any character.
            if (split.length == 4) {
                for (int i = 0; i < split.length; i++) {
                    mowerVersionGet[i] = Integer.parseInt(split[i]);
                }
            }
        }
    }

    private void setVersionToSp() {
        SharedPreferences.Editor editor = sp.edit();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mowerVersionGet.length; i++) {
            builder.append(String.valueOf(mowerVersionGet[i]));
            if (i != (mowerVersionGet.length - 1)) {
                builder.append(".");
            }
        }
        editor.putString(MOWER_VERSION, builder.toString());
        editor.apply();
    }

    /**
     * True only when mowerVersionGet is strictly lower than MainActivity.mowerVersion over parts 1
     * to 3, part 0 is not compared; {1, 2, 3, 4} against {1, 2, 3, 5} gives 131844 < 131845, so
     * true, and equal versions give false.
     */
    public static boolean judgeVersion() {
        // Each part is one byte (0..255), so these weights keep the parts apart.
        int mowerGet = mowerVersionGet[1] * 65536 + mowerVersionGet[2] * 256 + mowerVersionGet[3];
        int mower = MainActivity.mowerVersion[1] * 65536 +
                MainActivity.mowerVersion[2] * 256 + MainActivity.mowerVersion[3];
        Log.i(TAG, "judgeVersion: mowerVersion:" + mower + "mowerVersionGet:" + mowerGet);
        if (mowerGet < mower) {
            return true;
        }
        return false;
    }

    private void initView() {
        String versionName = getVersionName(activityParent);
        getVersionCode(activityParent);
        StringBuilder stringBuilder = new StringBuilder("App software version: V1.0 for Android");
        // Characters 22 to 26 of the template are "V1.0", so the version name replaces them; a
        // name "2.1" gives "App software version: 2.1 for Android".
        stringBuilder.replace(22, 26, versionName);
        appVersion.setText(stringBuilder);
        // onCreateView has run by now, so the mower TextView exists and shows the version loaded
        // from preferences or decoded earlier.
        updateMowerVersion();
    }


    private String getVersionName(Context ctx) {
        PackageInfo pi = getPackageInfo(ctx);
        return pi.versionName;
    }

    private int getVersionCode(Context ctx) {
        PackageInfo pi = getPackageInfo(ctx);
        return pi.versionCode;
    }

    /**
     * Returns null if the package lookup throws; the exception is only printed.
     */
    private PackageInfo getPackageInfo(Context ctx) {
        PackageInfo pi = null;
        try {

            PackageManager pm = ctx.getPackageManager();
            pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to a
        // destroyed fragment.
        EventBusUtils.unregister(this);
    }

    /**
     * POSTING delivers on the thread that posted the event; the event's contents are not read, and
     * the current mowerVersionGet is saved as it stands.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUpdateComplete(UpdateCompleteEvent event) {
        MyLog.i("testEvent", "onEventInfo");
        setVersionToSp();

    }

}
