/*
 * The mower stand-in: a plain stand-in for the mower (a device), so that the app can run on
 * Robolectric's Bluetooth shadows without one. It is host-side code for the tests and the start
 * launcher, not a test itself. It keeps the mower's state in public fields and builds every reply
 * from that state, in the frame layouts of the mower protocol (NOTES.md).
 */
package com.ixtevex.dayeapp.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtevex.dayeapp.common.CRC8;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * One mower in reach of the app. Create it before the app scans; call answerConnection after the
 * app has called connectGatt. Replies come as notifications, REPLY_DELAY_MS after the write,
 * on the main looper.
 */
public class MowerStandIn {
    public static final String NAME = "Mower-01";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID CHARACTERISTIC = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final long REPLY_DELAY_MS = 30;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] FRAME_HEAD = {0x44, 0x59, 0x4d};
    private static final byte[] FRAME_END = {0x16, 0x06, 0x01, (byte) 0xff, 0x0a};
    private static final byte[] UPDATE_OK = {0x4f, 0x4b};
    private static final byte[] UPDATE_ERROR =
            {0x45, 0x4f, 0x52, 0x52, 0x4f, 0x52, 0x45, 0x4f, 0x52, 0x52, 0x4f, 0x52};
    private static final byte[] UPDATE_DONE = {(byte) 0xff, (byte) 0xff};

    public final BluetoothDevice device;

    /** Battery, percent. */
    public int battery = 80;
    /** 1 = on the station, 0 = on the lawn. */
    public int status = 1;
    /** Software version; version[0] is also the mower type 0..3 (MowerType order). */
    public int[] version = {3, 1, 0, 0};
    /** Four digits. */
    public String pin = "1234";
    /** Index 0..18 in LanguageFragment's order. */
    public int language = 0;
    public int year = 2024;
    public int month = 6;
    public int day = 1;
    public int hour = 10;
    public int minute = 30;
    /** Working start hour and duration in hours, Monday first. */
    public int[] startHours = {9, 9, 9, 9, 9, 10, 10};
    public int[] workHours = {4, 4, 4, 4, 4, 2, 2};
    /** 1 = yes, 0 = no. */
    public int rain = 1;
    public int cut = 0;
    /** Secondary area: values one to four (one + three at most 100, two and four at most 500). */
    public int[] area = {30, 150, 20, 200};
    /** Last alert; alertMonth 255 means none. */
    public int alertYear = 2024;
    public int alertMonth = 255;
    public int alertDay = 0;
    public int alertHour = 0;
    public int alertMinute = 0;
    public int alertSecond = 0;
    public int alertCode = 0;
    /** Run time in seconds: walk motor, blade motor, work. */
    public int[] runSeconds = {90061, 3600, 7200};
    /** Data byte of each manual drive command (08) received. */
    public final List<Integer> manualCommands = new ArrayList<>();
    /** Every frame and update packet received, rejoined from its pieces. */
    public final List<byte[]> written = new ArrayList<>();
    /** Set by enterUpdateMode, cleared after the last packet or when the link ends. */
    public boolean updateMode;
    /** Update packets received whole and with the right CRC8. */
    public int updatePackets;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor clientConfig;
    private boolean linked;

    /**
     * Puts the mower in reach: scans started after this find it.
     */
    public MowerStandIn(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /**
     * Accepts the app's latest connectGatt: offers the mower's service and announces the link.
     */
    public void answerConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            throw new IllegalStateException("the app has not called connectGatt");
        }
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(clientConfig);
        service.addCharacteristic(characteristic);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Listener());
        received.reset();
        updateMode = false;
        linked = true;
        shadowGatt.notifyConnection(ADDRESS);
    }

    /**
     * Puts the mower into update mode and tells the app so (frame 0x8a).
     */
    public void enterUpdateMode() {
        received.reset();
        updateMode = true;
        reply(0x8a);
    }

    /**
     * Drops the link from the mower's side, as when it goes out of reach.
     */
    public void dropLink() {
        linked = false;
        updateMode = false;
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /**
     * Sees each write of the app before the app's own callback does.
     */
    private class Listener extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
                updateMode = false;
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                receive(ch.getValue().clone());
            }
            appCallback.onCharacteristicWrite(g, ch, status);
        }
    }

    /**
     * Rejoins the written pieces: a frame ends with the frame end, an update packet after the
     * length its header gives.
     */
    private void receive(byte[] piece) {
        if (!updateMode && startsWith(piece, FRAME_HEAD)) {
            received.reset();
        }
        received.write(piece, 0, piece.length);
        byte[] bytes = received.toByteArray();
        if (updateMode) {
            receiveUpdate(bytes);
        } else if (bytes.length >= 12 && startsWith(bytes, FRAME_HEAD) && endsWith(bytes, FRAME_END)) {
            received.reset();
            written.add(bytes);
            answer(bytes[3] & 0xff, Arrays.copyOfRange(bytes, 4, 12));
        }
    }

    /**
     * Acts on one command frame: a set command changes the state, a query is answered from it.
     */
    private void answer(int command, byte[] data) {
        int[] d = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            d[i] = data[i] & 0xff;
        }
        switch (command) {
            case 0x00:
                reply(0x80, battery, 0, 0, status, version[0], version[1], version[2], version[3]);
                break;
            case 0x01:
                // 00 start and 02 go to work put it on the lawn, 03 back to station on the station.
                if (d[0] == 0x00 || d[0] == 0x02) {
                    status = 0;
                } else if (d[0] == 0x03) {
                    status = 1;
                }
                break;
            case 0x02:
                year = d[0] * 100 + d[1];
                month = d[2];
                day = d[3];
                hour = d[4];
                minute = d[5];
                break;
            case 0x12:
                reply(0x82, year / 100, year % 100, month, day, hour, minute);
                break;
            case 0x03:
                language = d[0];
                break;
            case 0x13:
                reply(0x83, language);
                break;
            case 0x04:
                setWorkTimes(0, 4, d);
                break;
            case 0x05:
                setWorkTimes(4, 3, d);
                break;
            case 0x14:
                reply(0x84, workTimes(0, 4));
                reply(0x85, workTimes(4, 3));
                break;
            case 0x06:
                changePin(d);
                break;
            case 0x0c:
                reply(0x8c, pinDigit(0), pinDigit(1), pinDigit(2), pinDigit(3));
                break;
            case 0x08:
                manualCommands.add(d[0]);
                break;
            case 0x09:
                rain = d[0];
                cut = d[1];
                break;
            case 0x19:
                reply(0x89, rain, cut);
                break;
            case 0x0d:
                area[0] = d[0];
                area[1] = d[1] * 100 + d[2] * 10 + d[3];
                area[2] = d[4];
                area[3] = d[5] * 100 + d[6] * 10 + d[7];
                break;
            case 0x1d:
                reply(0x8d, area[0], area[1] / 100, area[1] / 10 % 10, area[1] % 10,
                        area[2], area[3] / 100, area[3] / 10 % 10, area[3] % 10);
                break;
            case 0x1e:
                reply(0x8e, alertYear >> 8, alertYear & 0xff, alertMonth, alertDay,
                        alertHour, alertMinute, alertSecond, alertCode);
                break;
            case 0x1f:
                int[] counters = new int[12];
                for (int i = 0; i < 12; i++) {
                    counters[i] = runSeconds[i / 4] >>> (24 - 8 * (i % 4));
                }
                reply(0x8f, counters);
                break;
        }
    }

    private void setWorkTimes(int firstDay, int days, int[] d) {
        for (int i = 0; i < days; i++) {
            startHours[firstDay + i] = d[2 * i];
            workHours[firstDay + i] = d[2 * i + 1];
        }
    }

    /**
     * Start hour and duration of each day, padded with zeros to 8 bytes.
     */
    private int[] workTimes(int firstDay, int days) {
        int[] data = new int[8];
        for (int i = 0; i < days; i++) {
            data[2 * i] = startHours[firstDay + i];
            data[2 * i + 1] = workHours[firstDay + i];
        }
        return data;
    }

    /**
     * Data: the old PIN then the new one, a digit a byte. Answers [0] 0 and the new PIN in [4..7]
     * when the old one is right, else [0] 1.
     */
    private void changePin(int[] d) {
        for (int i = 0; i < 4; i++) {
            if (d[i] != pinDigit(i)) {
                reply(0x86, 1);
                return;
            }
        }
        pin = "" + d[4] + d[5] + d[6] + d[7];
        reply(0x86, 0, 0, 0, 0, d[4], d[5], d[6], d[7]);
    }

    /**
     * Update packet: 23, number (counting down to 0), 23, length low, length high, data, CRC8.
     */
    private void receiveUpdate(byte[] bytes) {
        if (bytes.length < 5) {
            return;
        }
        int length = (bytes[3] & 0xff) | (bytes[4] & 0xff) << 8;
        boolean header = bytes[0] == 0x23 && bytes[2] == 0x23;
        if (header && bytes.length < length + 6) {
            return;
        }
        received.reset();
        written.add(bytes);
        if (!header || bytes.length != length + 6
                || CRC8.calcCrc8(Arrays.copyOfRange(bytes, 5, 5 + length)) != bytes[5 + length]) {
            send(UPDATE_ERROR);
            return;
        }
        updatePackets++;
        send(UPDATE_OK);
        if (bytes[1] == 0) {
            send(UPDATE_DONE);
            updateMode = false;
        }
    }

    /**
     * A 22-byte reply frame: head, command, data, zeros, frame end.
     */
    private void reply(int command, int... data) {
        byte[] frame = new byte[22];
        System.arraycopy(FRAME_HEAD, 0, frame, 0, FRAME_HEAD.length);
        frame[3] = (byte) command;
        for (int i = 0; i < data.length; i++) {
            frame[4 + i] = (byte) data[i];
        }
        System.arraycopy(FRAME_END, 0, frame, frame.length - FRAME_END.length, FRAME_END.length);
        send(frame);
    }

    /**
     * Notifies the value a little later, while the link lasts and notifications are on.
     */
    private void send(final byte[] value) {
        final BluetoothGatt to = gatt;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] config = clientConfig.getValue();
                if (linked && gatt == to
                        && Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    characteristic.setValue(value);
                    appCallback.onCharacteristicChanged(to, characteristic);
                }
            }
        }, REPLY_DELAY_MS);
    }

    private int pinDigit(int i) {
        return pin.charAt(i) - '0';
    }

    private static boolean startsWith(byte[] bytes, byte[] start) {
        return bytes.length >= start.length && Arrays.equals(Arrays.copyOf(bytes, start.length), start);
    }

    private static boolean endsWith(byte[] bytes, byte[] end) {
        return bytes.length >= end.length
                && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - end.length, bytes.length), end);
    }
}
