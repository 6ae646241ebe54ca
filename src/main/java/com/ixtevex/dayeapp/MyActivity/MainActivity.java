/*
 * Finds mowers over BLE and logs the user in to one. Once the Bluetooth permissions are held,
 * onCreate fills a list from the scan. A tap connects to the mower, opens the link's notifications
 * and only then writes the PIN query. Each notification goes through DataObManager to every
 * DataOb, this activity included. Its dataChange keeps the PIN reply in the static fields and
 * shows the PIN dialog, and onPinInputComplete compares the typed PIN with that reply before
 * opening the next activity.
 */
package com.ixtevex.dayeapp.MyActivity;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.ixtevex.dayeapp.MyFragment.PinInputDialogFragment;
import com.ixtevex.dayeapp.Ob.ConnectObManager;
import com.ixtevex.dayeapp.Ob.DataOb;
import com.ixtevex.dayeapp.Ob.DataObManager;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: scans for mowers, connects to the one tapped, opens the notifications of the mower's
 * characteristic, asks the mower's PIN and lets the user in with the right one.
 */
public class MainActivity extends BaseActivity implements DataOb, PinInputDialogFragment.PinInputListener {
    private static final String TAG = "MainActivity";
    /**
     * One service and characteristic serve both the notifications and the writes in openNotify.
     */
    private static final String SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static final String CHARACTERISTIC_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";

    /**
     * Version of the firmware bundled in assets; a mower with an older one is offered the update.
     */
    public static int[] mowerVersion = new int[]{3, 1, 0, 1};
    /**
     * The mower's current PIN, a digit a byte, and as text.
     */
    public static byte[] sPinNumByte = new byte[4];
    /**
     * Built in dataChange by appending each PIN byte as a decimal number, so bytes {1, 2, 3, 4}
     * give "1234".
     */
    public static String sPinNumString = "";
    /**
     * Holds while the notifications of the connected mower are open.
     */
    public static boolean isNotifySuccess = false;

    /**
     * Scan results in arrival order. Row i of the list view and deviceList.get(i) are the same
     * device because onScanning adds to both together.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.device_list);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                connect(deviceList.get(i));
            }
        });
        // Registered before any connect can happen, so the PIN reply is not missed; it is removed
        // again in onDestroy.
        DataObManager.getInstance().addObserver(this);

        // From API 31 the app scans and connects under the two Bluetooth permissions; older
        // versions need fine location instead.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            // If any permission is missing, all of them are requested together with request code
            // 1, and the scan waits for onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial returns here with no scan. An empty result array passes the loop, and
        // the scan starts.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startScan();
    }

    private void startScan() {
        // Bluetooth is asked to turn on when it is off, and the scan is started straight after in
        // either case.
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {
                deviceList.add(bleDevice);
                deviceAdapter.add(bleDevice.getName() + "\n" + bleDevice.getMac());
            }
        });
    }

    private void connect(BleDevice device) {
        // The scan is stopped before connecting, and the list keeps the devices found so far.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(MainActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Notifications are opened only once the link is up, because openNotify works on
                // the connected device.
                openNotify(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The flag is cleared and every ConnectOb is told, so code beyond this activity
                // learns that the link dropped.
                isNotifySuccess = false;
                ConnectObManager.getInstance().notifyObserver(bleDevice);
            }
        });
    }

    private void openNotify(final BleDevice device) {
        BleManager.getInstance().notify(device, SERVICE_UUID, CHARACTERISTIC_UUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // The PIN query is written only after the notifications are open, so the mower's
                // reply arrives through onCharacteristicChanged below. A failed write only shows a
                // toast.
                isNotifySuccess = true;
                BleManager.getInstance().write(device, SERVICE_UUID, CHARACTERISTIC_UUID, BleFrameUtil.queryPIN(),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Toast.makeText(MainActivity.this, R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                MyLog.i(TAG, "onNotifyFailure: " + exception.getDescription());
                Toast.makeText(MainActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Each raw notification, whether a whole or a partial frame, goes to every DataOb,
                // and each one parses it itself.
                DataObManager.getInstance().notifyObserver(data);
            }
        });
    }

    /**
     * Reads the PIN reply: data bytes 0..3 are the PIN's four digits.
     */
    @Override
    public void dataChange(byte[] data) {
        try {
            // getReturnFrameType also keeps the frame for getDataField, which takes no argument,
            // so these two calls must stay in this order. A frame split over two notifications
            // yields -1 for its first part and is skipped until the rest arrives.
            if (BleFrameUtil.getReturnFrameType(data) != BleFrameUtil.MOWER_PIN_GET) {
                return;
            }
            byte[] dataField = BleFrameUtil.getDataField();
            StringBuilder pin = new StringBuilder();
            // The first four data bytes are the digits. A shorter or missing data field throws;
            // the catch below logs it, and no dialog opens.
            for (int i = 0; i < 4; i++) {
                sPinNumByte[i] = dataField[i];
                pin.append(dataField[i]);
            }
            sPinNumString = pin.toString();
            // A new dialog, with this activity as its listener, is shown for each PIN reply.
            PinInputDialogFragment dialog = new PinInputDialogFragment();
            dialog.setOnPinInputListener(this);
            dialog.show(getSupportFragmentManager(), "pin");
        } catch (Exception e) {
            MyLog.i(TAG, "dataChange: " + e.getMessage());
        }
    }

    @Override
    public void onPinInputComplete(String pinNum) {
        // The typed text must equal the decimal string built in dataChange. A match opens
        // FragCollectionActivity with an empty argument.
        if (pinNum.equals(sPinNumString)) {
            FragCollectionActivity.actionStart(this, "");
        } else {
            Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is removed so a destroyed activity gets no more frames, and any running
        // scan is stopped.
        DataObManager.getInstance().deleteObserver(this);
        BleManager.getInstance().cancelScan();
    }
}
