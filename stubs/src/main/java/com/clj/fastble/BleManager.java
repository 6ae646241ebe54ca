/*
 * Small replacement for the BLE library in com.clj.fastble, written from this app's callers, since
 * no package registry serves it.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Scans, connects and talks to BLE devices. Every GATT call and every callback to the app runs
 * on the main thread, so the methods may be called from any thread; they return at once and
 * report through their callbacks.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Size of the pieces a split write sends.
     */
    private static final int PIECE_SIZE = 20;

    /**
     * One link a device by MAC address, from connect until the link drops; guarded by itself.
     */
    private final Map<String, Link> links = new LinkedHashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets every link and scan: the app calls it on each start.
     */
    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanCallback = null;
        synchronized (links) {
            links.clear();
        }
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * Reports each device found once, until cancelScan or the next scan.
     */
    public void scan(final BleScanCallback callback) {
        // No timeout here: the scan runs until cancelScan or the next scan and nothing reports its
        // end, unlike FastBle, whose scan stops on its own after a scan timeout and then calls
        // onScanFinished.
        cancelScan();
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        final Set<String> found = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                report(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    report(result);
                }
            }

            private void report(final ScanResult result) {
                final ScanCallback self = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanCallback == self && found.add(result.getDevice().getAddress())) {
                            callback.onScanning(new BleDevice(result.getDevice()));
                        }
                    }
                });
            }
        };
        scanner.startScan(scanCallback);
    }

    public void cancelScan() {
        if (scanCallback != null && isBlueEnable()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /**
     * Connects, discovers the services, then calls onConnectSuccess.
     */
    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Link link = new Link(bleDevice, callback);
                synchronized (links) {
                    links.put(bleDevice.getMac(), link);
                }
                link.gatt = bleDevice.getDevice().connectGatt(context, false, link);
                if (link.gatt == null) {
                    link.remove();
                    callback.onConnectFail(bleDevice, new BleException("connectGatt failed"));
                }
            }
        });
    }

    /**
     * Turns on notifications of a characteristic, writing its client config descriptor when it
     * has one; each value it then notifies goes to onCharacteristicChanged.
     */
    public void notify(final BleDevice bleDevice, final String serviceUuid,
                       final String characteristicUuid, final BleNotifyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Link link = getLink(bleDevice);
                BluetoothGattCharacteristic characteristic = link == null || !link.connected
                        ? null : link.find(serviceUuid, characteristicUuid);
                if (characteristic == null
                        || !link.gatt.setCharacteristicNotification(characteristic, true)) {
                    callback.onNotifyFailure(new BleException("notify failed: no such characteristic"));
                    return;
                }
                link.notifyCallbacks.put(characteristic.getUuid(), callback);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null) {
                    callback.onNotifySuccess();
                    return;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!link.gatt.writeDescriptor(descriptor)) {
                    link.notifyCallbacks.remove(characteristic.getUuid());
                    callback.onNotifyFailure(new BleException("notify failed: descriptor not written"));
                }
            }
        });
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                      byte[] data, BleWriteCallback callback) {
        // This overload sends the data whole, with split false, whereas FastBle's five-argument
        // write splits the data into 20-byte pieces by default.
        write(bleDevice, serviceUuid, characteristicUuid, data, false, callback);
    }

    /**
     * Queues a write behind the device's earlier ones. With split the data goes out in 20-byte
     * pieces, each after the previous one is acknowledged; success comes after the last.
     */
    public void write(final BleDevice bleDevice, final String serviceUuid, final String characteristicUuid,
                      byte[] data, boolean split, final BleWriteCallback callback) {
        final List<byte[]> pieces = new ArrayList<>();
        int size = split ? PIECE_SIZE : data.length;
        for (int i = 0; i < data.length; i += size) {
            pieces.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Link link = getLink(bleDevice);
                if (link == null || !link.connected) {
                    callback.onWriteFailure(new BleException("write failed: not connected"));
                    return;
                }
                link.writes.add(new WriteJob(serviceUuid, characteristicUuid, pieces, callback));
                if (link.currentWrite == null) {
                    link.nextWrite();
                }
            }
        });
    }

    public void disconnect(final BleDevice bleDevice) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Link link = getLink(bleDevice);
                if (link != null) {
                    link.activeDisconnect = true;
                    link.gatt.disconnect();
                }
            }
        });
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        synchronized (links) {
            for (Link link : links.values()) {
                if (link.connected) {
                    devices.add(link.device);
                }
            }
        }
        return devices;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = getLink(bleDevice);
        return link != null && link.connected;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Link link = getLink(bleDevice);
        return link == null ? null : link.gatt;
    }

    private Link getLink(BleDevice bleDevice) {
        synchronized (links) {
            return bleDevice == null ? null : links.get(bleDevice.getMac());
        }
    }

    private static class WriteJob {
        final String serviceUuid;
        final String characteristicUuid;
        final List<byte[]> pieces;
        final BleWriteCallback callback;
        BluetoothGattCharacteristic characteristic;
        int written;

        WriteJob(String serviceUuid, String characteristicUuid, List<byte[]> pieces,
                 BleWriteCallback callback) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.pieces = pieces;
            this.callback = callback;
        }
    }

    /**
     * One device's connection. The GATT callbacks may come on any thread; each is handed to the
     * main thread, where all the fields but connected are used.
     */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback connectCallback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final ArrayDeque<WriteJob> writes = new ArrayDeque<>();
        BluetoothGatt gatt;
        /**
         * Set once the services are discovered, cleared when the link drops.
         */
        volatile boolean connected;
        boolean activeDisconnect;
        WriteJob currentWrite;

        Link(BleDevice device, BleGattCallback connectCallback) {
            this.device = device;
            this.connectCallback = connectCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED
                            && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            failConnect("service discovery did not start");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        remove();
                        gatt.close();
                        if (connected) {
                            connected = false;
                            failWrites();
                            connectCallback.onDisConnected(activeDisconnect, device, gatt, status);
                        } else {
                            connectCallback.onConnectFail(device,
                                    new BleException("connect failed, status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failConnect("service discovery failed, status " + status);
                    } else if (!connected) {
                        connected = true;
                        connectCallback.onConnectSuccess(device, gatt, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor,
                                      final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    BleNotifyCallback callback = notifyCallbacks.get(uuid);
                    if (callback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(uuid);
                        callback.onNotifyFailure(new BleException("notify failed, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            changed(characteristic.getUuid(), value == null ? new byte[0] : value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            changed(characteristic.getUuid(), value.clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (currentWrite == null) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        endWrite("write failed, status " + status);
                    } else {
                        currentWrite.written++;
                        writePiece();
                    }
                }
            });
        }

        private void changed(final UUID uuid, final byte[] value) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback callback = notifyCallbacks.get(uuid);
                    if (callback != null) {
                        callback.onCharacteristicChanged(value);
                    }
                }
            });
        }

        /**
         * Runs the task on the main thread while this is still the device's link.
         */
        private void onMain(final Runnable task) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getLink(device) == Link.this) {
                        task.run();
                    }
                }
            });
        }

        void remove() {
            synchronized (links) {
                if (links.get(device.getMac()) == this) {
                    links.remove(device.getMac());
                }
            }
        }

        private void failConnect(String why) {
            remove();
            gatt.disconnect();
            gatt.close();
            connectCallback.onConnectFail(device, new BleException(why));
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void nextWrite() {
            currentWrite = writes.poll();
            if (currentWrite == null) {
                return;
            }
            currentWrite.characteristic = find(currentWrite.serviceUuid, currentWrite.characteristicUuid);
            if (currentWrite.characteristic == null) {
                endWrite("write failed: no such characteristic");
            } else {
                writePiece();
            }
        }

        private void writePiece() {
            WriteJob job = currentWrite;
            if (job.written == job.pieces.size()) {
                currentWrite = null;
                job.callback.onWriteSuccess();
                nextWrite();
                return;
            }
            job.characteristic.setValue(job.pieces.get(job.written));
            if (!gatt.writeCharacteristic(job.characteristic)) {
                endWrite("write failed");
            }
        }

        private void endWrite(String why) {
            WriteJob job = currentWrite;
            currentWrite = null;
            job.callback.onWriteFailure(new BleException(why));
            nextWrite();
        }

        private void failWrites() {
            if (currentWrite != null) {
                writes.addFirst(currentWrite);
                currentWrite = null;
            }
            for (WriteJob job; (job = writes.poll()) != null; ) {
                job.callback.onWriteFailure(new BleException("write failed: disconnected"));
            }
        }
    }
}
