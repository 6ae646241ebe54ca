/*
 * Lets the user choose the mower's language from a picker and sends the choice over BLE.
 * initLanguage fills the picker with 19 localized names and preselects one, and onSelected keeps
 * selectedStr in step with the picker. The OK button calls setLanguage, which maps selectedStr to
 * a one-byte code, pads it to an eight-byte hex payload and hands it to BleFrameUtil.setLanguage.
 * setLanguage and queryLanguage both end in changeState, which does the writing, using BLE handles
 * taken from the SettingDetailActivity host once in onCreate.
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
import com.ixtevex.dayeapp.Weight.PickValueView;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

public class LanguageFragment extends Fragment implements PickValueView.onSelectedChangeListener {
    private static final String TAG = "LanguageFragment";

    private PickValueView languagePick;
    /**
     * Holds the displayed name, not an index; setLanguage finds the code by comparing it with the
     * same string resources, so both sides use the current locale's text.
     */
    private String selectedStr;
    private SettingDetailActivity activityParent;
    private Button mOkbt;

    //BLE
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SettingDetailActivity; the handles are read only here, so this
        // fragment keeps them even if the host's values change later.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_layout, container, false);
        languagePick = view.findViewById(R.id.language_pick);
        languagePick.setOnSelectedChangeListener(this);
        // Preselects index 1, German in initLanguage's order, and sets selectedStr, so OK works
        // before the picker is touched; it must follow the lookup of languagePick.
        updateUI(1);
        mOkbt = view.findViewById(R.id.bt_language_ok);
        mOkbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //发送命令
                setLanguage();
            }
        });
        return view;
    }

    private void setLanguage() {
        StringBuilder builder = new StringBuilder();
        // Each code is the language's position in initLanguage's array written in hex, e.g.
        // Finnish at position 10 becomes "0a"; if no name matches, no code is added and only the
        // seven zero bytes follow.
        if (selectedStr.equals(getString(R.string.language_English))) {
            builder.append("00 ");
        } else if (selectedStr.equals(getString(R.string.language_German))) {
            builder.append("01 ");
        } else if (selectedStr.equals(getString(R.string.language_Danish))) {
            builder.append("02 ");
        } else if (selectedStr.equals(getString(R.string.language_Czech))) {
            builder.append("03 ");
        } else if (selectedStr.equals(getString(R.string.language_Sloan))) {
            builder.append("04 ");
        } else if (selectedStr.equals(getString(R.string.language_Polish))) {
            builder.append("05 ");
        } else if (selectedStr.equals(getString(R.string.language_Hungarian))) {
            builder.append("06 ");
        } else if (selectedStr.equals(getString(R.string.language_Russian))) {
            builder.append("07 ");
        } else if (selectedStr.equals(getString(R.string.language_French))) {
            builder.append("08 ");
        } else if (selectedStr.equals(getString(R.string.language_Bulgarian))) {
            builder.append("09 ");
        } else if (selectedStr.equals(getString(R.string.language_Finnish))) {
            builder.append("0a ");
        } else if (selectedStr.equals(getString(R.string.language_Dutch))) {
            builder.append("0b ");
        } else if (selectedStr.equals(getString(R.string.language_Lithuanian))) {
            builder.append("0c ");
        } else if (selectedStr.equals(getString(R.string.language_Romanian))) {
            builder.append("0d ");
        } else if (selectedStr.equals(getString(R.string.language_Norwegian))) {
            builder.append("0e ");
        } else if (selectedStr.equals(getString(R.string.language_Portuguese))) {
            builder.append("0f ");
        } else if (selectedStr.equals(getString(R.string.language_Swedish))) {
            builder.append("10 ");
        } else if (selectedStr.equals(getString(R.string.language_Spanish))) {
            builder.append("11 ");
        } else if (selectedStr.equals(getString(R.string.language_Italian))) {
            builder.append("12 ");
        }
        // Seven zero bytes pad the payload to eight, e.g. "0a 00 00 00 00 00 00 00" for Finnish.
        builder.append("00 00 00 00 00 00 00");
        // BleFrameUtil.setLanguage receives the payload as spaced hex text and returns the bytes
        // to write.
        changeState(BleFrameUtil.setLanguage(builder.toString()));
    }

    /**
     * index must be 0 to 18, the positions in initLanguage's array.
     */
    public void updateUI(int index) {
        initLanguage(index);
    }


    /**
     * Sends the query only; no reply is handled in this class.
     */
    public void queryLanguage() {
        MyLog.i(TAG, "queryLanguage: ");
        changeState(BleFrameUtil.queryLanguage());
    }

    private void initLanguage(int index) {
        // The order here must stay the same as the code chain in setLanguage, since position and
        // code agree.
        String[] languageArray = new String[]{
                getString(R.string.language_English), getString(R.string.language_German),
                getString(R.string.language_Danish), getString(R.string.language_Czech),
                getString(R.string.language_Sloan), getString(R.string.language_Polish),
                getString(R.string.language_Hungarian), getString(R.string.language_Russian),
                getString(R.string.language_French), getString(R.string.language_Bulgarian),
                getString(R.string.language_Finnish), getString(R.string.language_Dutch),
                getString(R.string.language_Lithuanian), getString(R.string.language_Romanian),
                getString(R.string.language_Norwegian), getString(R.string.language_Portuguese),
                getString(R.string.language_Swedish), getString(R.string.language_Spanish),
                getString(R.string.language_Italian)};
        // Names are rebuilt from resources on every call, so they follow the current locale.
        languagePick.setValueData(languageArray, languageArray[index]);
        selectedStr = languageArray[index];
    }

    @Override
    public void onSelected(PickValueView pickValueView, Object t, Object positionValue, Object obj) {
        // The picker holds the String array, so the chosen value can be cast to String.
        selectedStr = (String) t;
        MyLog.i(TAG, "onSelected: " + t);
    }

    private void changeState(byte[] sendByte) {
        // The frame is logged even when nothing is sent.
        MyLog.i(TAG, "sendByte: " + HexUtil.formatHexString(sendByte, true));
        // Without a connection the frame is dropped silently.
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
                                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();

                            }

                        });
            } catch (Exception e) {
                // An exception while starting the write, such as from a null service or
                // characteristic, shows the same failure toast as a failed write.
                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
