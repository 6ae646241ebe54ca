/*
 * Tests the firmware update page from opening it to a full transfer to the mower double. The home
 * field holds the status page of the latest login, so checks can read its update button after a
 * transfer. runUpdate puts the mower into update mode and steps real and scheduled time until the
 * mower leaves it. packetsOf gives the expected packet count for a firmware asset, which is
 * compared with the mower's count, the progress bar and the framed packets written.
 */
package com.ixtevex.dayeapp;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.MyFragment.UpdatePhotoActivity;
import com.ixtevex.dayeapp.common.CRC8;

import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdateTest extends AppTestBase {
    /**
     * Set by openUpdatePage(MainActivity) each time it starts a status page, so it always refers
     * to the latest one.
     */
    private FragCollectionActivity home;

    @Test
    public void theFirmwareGoesOverPacketByPacketAndTheButtonHides() throws Exception {
        // A type-2 mower first, then a ROLA one in the same app run: each gets its own firmware.
        mower.version = new int[]{2, 1, 0, 0};
        MainActivity main = startAndEnterPin(mower.pin);
        openUpdatePage(main);
        runUpdate();
        // A type-2 mower is expected to receive the packets of DY02243_20181210.bin.
        assertEquals(packetsOf("DY02243_20181210.bin"), mower.updatePackets);
        // The link is dropped and the connect control pressed, closing this status page, so the
        // same main activity can log in again for the second mower.
        mower.dropLink();
        idle(0);
        home.findViewById(R.id.bt_connect_control).performClick();
        destroyFinished();

        mower.version = new int[]{3, 1, 0, 0};
        // The mower's packet count and write record are reset so the second run is counted on its
        // own.
        mower.updatePackets = 0;
        mower.written.clear();
        enterPin(main, mower.pin);
        SettingDetailActivity page = openUpdatePage(main);
        assertEquals(View.VISIBLE, home.findViewById(R.id.bt_update).getVisibility());
        runUpdate();
        // A type-3 mower gets DY1224.bin, and after success the status page's update button is
        // expected to be GONE.
        int packets = packetsOf("DY1224.bin");
        assertEquals(app.getString(R.string.label_update_success),
                ((TextView) page.findViewById(R.id.update_process)).getText().toString());
        assertEquals(packets, ((ProgressBar) page.findViewById(R.id.update_progress_bar)).getProgress());
        assertEquals(packets, mower.updatePackets);
        assertEquals(View.GONE, home.findViewById(R.id.bt_update).getVisibility());
    }

    /** Twice on the same page: the mower may send its start signal again to retry. */
    @Test
    public void packetsAreFramedNumberedDownAndCarryTheirCrc8() throws Exception {
        SettingDetailActivity page = openUpdatePage();
        for (int run = 0; run < 2; run++) {
            mower.written.clear();
            runUpdate();
            List<byte[]> packets = new ArrayList<>();
            for (byte[] bytes : mower.written) {
                // Only writes whose first byte is 0x23 count as update packets; other writes are
                // left out.
                if (bytes[0] == 0x23) {
                    packets.add(bytes);
                }
            }
            assertEquals(packetsOf("DY1224.bin"), packets.size());
            assertEquals(packets.size(), ((ProgressBar) page.findViewById(R.id.update_progress_bar)).getProgress());
            // The packet layout is checked as follows. Byte 1 counts down to 0 on the last packet,
            // and byte 2 repeats 0x23. Bytes 3 and 4 hold the payload length, low byte first. The
            // payload starts at byte 5, and the last byte is its CRC-8. For example, a 2048-byte
            // payload makes a 2054-byte packet with bytes 3 and 4 equal to 0x00 and 0x08.
            for (int i = 0; i < packets.size(); i++) {
                byte[] p = packets.get(i);
                int length = p.length - 6;
                assertEquals(0x23, p[2]);
                assertEquals(packets.size() - 1 - i, p[1]);
                assertEquals(length, (p[3] & 0xff) | (p[4] & 0xff) << 8);
                assertEquals(CRC8.calcCrc8(Arrays.copyOfRange(p, 5, 5 + length)), p[p.length - 1]);
            }
        }
        // CRC-8/SMBUS check value
        assertEquals((byte) 0xF4, CRC8.calcCrc8("123456789".getBytes()));
    }

    @Test
    public void theGuideImageOpensAndATapClosesIt() throws Exception {
        SettingDetailActivity page = openUpdatePage();
        page.findViewById(R.id.iv_update_photo).performClick();
        Activity photo = startNext(page, UpdatePhotoActivity.class);
        idle(0);
        View view = photo.findViewById(R.id.iv_photo);
        // The tap lands at the view's centre: a down event, then an up event 10 ms later.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        assertFalse(photo.isFinishing());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(photo.isFinishing());
    }

    /** A mower of type 3 with an older version; the status poll tells the app so. */
    private SettingDetailActivity openUpdatePage() throws InterruptedException {
        mower.version = new int[]{3, 1, 0, 0};
        return openUpdatePage(startAndEnterPin(mower.pin));
    }

    /** The status page that the right PIN opened, then the update page once the poll is in. */
    private SettingDetailActivity openUpdatePage(MainActivity main) throws InterruptedException {
        home = startNext(main, FragCollectionActivity.class);
        idle(100);
        awaitPoll();
        return openSetting(home, R.id.bt_update);
    }

    private int packetsOf(String firmware) throws Exception {
        InputStream in = app.getAssets().open(firmware);
        int size = 0;
        // Sums the bytes read until read stops returning a positive count. The ceiling division
        // then counts 2048-byte packets, so 4097 bytes make (4097 + 2047) / 2048 = 3.
        for (int r; (r = in.read(new byte[4096])) > 0; ) {
            size += r;
        }
        return (size + 2047) / 2048;
    }

    private void runUpdate() throws InterruptedException {
        mower.enterUpdateMode();
        // Gives up after 20 s of real time, so a stalled transfer fails on the assertion below
        // instead of hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (mower.updateMode && System.currentTimeMillis() < end) {
            // Each round lets 5 ms of real time pass and runs 10 ms of scheduled work, so both
            // clocks move forward.
            Thread.sleep(5);
            idle(10);
        }
        assertFalse(mower.updateMode);
        // Runs the work posted as the transfer ended, before the page's final text and progress
        // are read.
        idle(100);
    }
}
