/*
 * Reads a firmware image from the app's assets, splits it into 2 KB chunks, wraps each chunk as a
 * hex frame with a header, a length and a CRC8, and sends the frames one at a time over BLE while
 * updating a progress bar. Device codes come in through analyzeReturn. Code 14 starts
 * prepareFrames, which runs readFile on a worker thread. When reading finishes, a main-looper
 * handler sets up the progress views and calls sendFramesStart. Each code 15 then sends the next
 * frame, but only after sendHandler has seen message 18 for the previous one. The packages,
 * packageNum, currentSendNum and perFrameSuccess fields are shared between the worker threads and
 * the main looper.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clj.fastble.utils.HexUtil;
import com.ixtevex.dayeapp.EventBus.EventBusUtils;
import com.ixtevex.dayeapp.EventBus.UpdateCompleteEvent;
import com.ixtevex.dayeapp.MowerApplication;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.MyActivity.MowerType;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.BleFrameUtil;
import com.ixtevex.dayeapp.common.CRC8;
import com.ixtevex.dayeapp.common.MyLog;
import com.ixtevex.dayeapp.util.PreferencesUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateFragment extends ChildrenFragment {

    private static final String TAG = "bleWrite";
    //升级文件路径
    private static String firmwareFile = "DY1224.bin";
    /**
     * Reused for every chunk: readFile clears it, and assembleFrame then adds the header and CRC
     * to this same builder.
     */
    private StringBuilder stringBuilder;
    //所有包的16进制数组
    private String[] packages;
    private Thread readThread;
    private Thread sendThread;
    //发送到第几个包
    private int currentSendNum;
    /**
     * readFile sends this code to the handler in prepareFrames when all frames are ready.
     */
    private final int READ_SUCCESS = 1;
    private Handler sendHandler;
    /**
     * Set to true by sendHandler on message 18; analyzeReturn sends the next frame only while it
     * is true, then clears it.
     */
    private boolean perFrameSuccess;
    private int packageNum = 0;
    private ProgressBar progressBar;
    private TextView tvPercent;
    private TextView tvProcess;
    private TextView tvYourVersion;
    private TextView tvUpdateVersion;
    private TextView tvNotice;
    private ImageView ivUpdate;
    int mowerTypeIndex;//刀控类型
    MowerType mowerType;
    boolean hasSecondaryArea;

    public UpdateFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stringBuilder = new StringBuilder();
        packages = new String[200];//默认的数量
        //获取当前设置 刀控机型
        mowerTypeIndex = PreferencesUtil.getInstance(getContext()).getInt(FragCollectionActivity.MOWER_TYPE_KEY, 0);
        // The stored int is used as an ordinal into MowerType.values(), so it must fall within the
        // enum's range.
        mowerType = MowerType.values()[mowerTypeIndex];
        hasSecondaryArea = PreferencesUtil.getInstance(getContext()).getBoolean("com.thingcom.userId1", false);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (FragCollectionActivity.mowerType == MowerType.SIMPLE_VERSION_35) {
            View view = inflater.inflate(R.layout.update_simple_layout, container, false);
            progressBar = view.findViewById(R.id.update_progress_bar);
            tvPercent = view.findViewById(R.id.tv_send_percent);
            tvPercent.setText("0%");
            tvProcess = view.findViewById(R.id.tv_send_process);
            tvProcess.setText("0/0");
            tvYourVersion = view.findViewById(R.id.tv_your_version);
            tvUpdateVersion = view.findViewById(R.id.tv_update_version);
            tvNotice = view.findViewById(R.id.update_process);
            ivUpdate = view.findViewById(R.id.iv_update_simple_photo);
            //点击图片打开大图
            ivUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivityParent(), UpdateSimplePhotoActivity.class);
                    startActivity(intent);
                }
            });
            // The first label shows the version from InfoFragment.mowerVersionGet; the second is
            // built from it together with MainActivity.mowerVersion.
            setVersionInfo(versionString(InfoFragment.mowerVersionGet), versionString(MainActivity.mowerVersion));

            return view;
        }
        View view = inflater.inflate(R.layout.update_layout, container, false);
        progressBar = view.findViewById(R.id.update_progress_bar);
        tvPercent = view.findViewById(R.id.tv_send_percent);
        tvPercent.setText("0%");
        tvProcess = view.findViewById(R.id.tv_send_process);
        tvProcess.setText("0/0");
        tvYourVersion = view.findViewById(R.id.tv_your_version);
        tvUpdateVersion = view.findViewById(R.id.tv_update_version);
        tvNotice = view.findViewById(R.id.update_process);
        ivUpdate = view.findViewById(R.id.iv_update_photo);
        //点击图片打开大图
        ivUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivityParent(), UpdatePhotoActivity.class);
                startActivity(intent);
            }
        });
        setVersionInfo(versionString(InfoFragment.mowerVersionGet), versionString(MainActivity.mowerVersion));
        return view;
    }

    /**
     * 设置textview的内容 内容
     */
    private void setVersionInfo(String yourVersion, String bundledVersion) {
        if (tvYourVersion != null && tvUpdateVersion != null) {
            StringBuilder yourText = new StringBuilder(tvYourVersion.getText());
            StringBuilder updateText = new StringBuilder(tvUpdateVersion.getText());
            yourText.delete(yourText.indexOf(":") + 1, yourText.length());
            updateText.delete(updateText.indexOf(":") + 1, updateText.length());
            StringBuilder typePart = new StringBuilder(yourVersion);
            StringBuilder restPart = new StringBuilder(bundledVersion);
            typePart.delete(4, typePart.length()).delete(0, 2);
            restPart.delete(0, 4);
            tvYourVersion.setText(yourText.append(yourVersion));
            tvUpdateVersion.setText(updateText.append("v").append(typePart).append(restPart));
        }
    }

    //整合版本号
    public static String versionString(int[] a) {
        return String.format(" v%s.%s.%s.%s", String.valueOf(a[0]), String.valueOf(a[1]),
                String.valueOf(a[2]), String.valueOf(a[3]));
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on readThread. It picks the asset name, turns each chunk it reads into a frame,
     * renumbers the frames, and then signals the handler. If an IOException occurs, it is only
     * logged, the handler never gets READ_SUCCESS, and sending never starts.
     */
    public void readFile(Handler handler) {
        InputStream in = null;
        BufferedInputStream bis = null;
        AssetManager assetManager = MowerApplication.getINSTANCE().getAssets();
        //根据不同的类型区分
        switch (mowerType) {
            case STANDARD_VERSION_35:
                if (!hasSecondaryArea) {
                    firmwareFile = "DY01243_20181210.bin";
                } else {
                    firmwareFile = "DY11243_20181210.bin";
                }
                MyLog.i(TAG, "当前版本" + firmwareFile);
                break;
            case STANDARD_VERSION_42:
                if (!hasSecondaryArea) {
                    firmwareFile = "DY02243_20181210.bin";
                } else {
                    firmwareFile = "DY12243_20181210.bin";
                }
                MyLog.i(TAG, "当前版本" + firmwareFile);
                break;
            case STANDARD_VERSION_ROLA:
                firmwareFile = "DY1224.bin";
                MyLog.i(TAG, "当前版本" + firmwareFile);
                break;
            // With hasSecondaryArea set to true, firmwareFile keeps its previous value.
            case SIMPLE_VERSION_35:
                if (!hasSecondaryArea) {
                    firmwareFile = "DY00256_20190508.bin";
                }
                MyLog.i(TAG, "当前版本" + firmwareFile);
        }
        try {
            in = assetManager.open(firmwareFile);
            Log.i(TAG, "readFile: open assets");
            bis = new BufferedInputStream(in);
            // Each frame carries at most 2048 data bytes; read can return fewer, so num sizes the
            // copy.
            byte[] buffer = new byte[2 * 1024];
            int num;
            // A repeated start signal reads the file again from the first frame.
            packageNum = 0;
            while ((num = bis.read(buffer)) != -1) {
                stringBuilder.setLength(0);
                byte[] dstByte = new byte[num];
                System.arraycopy(buffer, 0, dstByte, 0, num);
                stringBuilder.append(HexUtil.formatHexString(dstByte, false));
                // packageNum is only a provisional frame number here; modifySendSequence replaces
                // it later.
                packages[packageNum] = assembleFrame(stringBuilder, packageNum);
                packageNum++;
            }
            in.close();
            bis.close();
            // Renumbering has to wait until the total is known, because the numbers count down to
            // zero.
            modifySendSequence();

            handler.sendEmptyMessage(READ_SUCCESS);
        } catch (IOException e) {
            MyLog.i(TAG, e.toString() + firmwareFile);
            e.printStackTrace();
        } finally {
            MyLog.i(TAG, "finally");
        }
    }

    /**
     * 准备好每一包的发送数据
     */
    private void prepareFrames() {
        // Bound to the main looper so the view updates below run on the UI thread while the file
        // is read elsewhere.
        Handler sendHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == READ_SUCCESS) {
                    MyLog.i(TAG, "准备完毕" + packages[0]);
                    tvProcess.setText("0/" + packageNum);
                    progressBar.setMax(packageNum);
                    progressBar.setProgress(0);
                    tvNotice.setText(R.string.label_update_start);
                    ivUpdate.setClickable(false);
                    // Called only after packages and packageNum are complete.
                    sendFramesStart();
                }
            }
        };
        readThread = new Thread(new ReadRunnable(sendHandler));
        readThread.start();
    }

    /**
     * 组装升级包
     */
    private String assembleFrame(StringBuilder stringBuilder, int sendNum) {
        String startSymbol, packageNumStr, dataLengthStr, verifyStr;
        startSymbol = "23";
        packageNumStr = intToHexString(sendNum);
        int length = stringBuilder.length() / 2;
        dataLengthStr = intToHexString(length % 256) + intToHexString(length / 256);
        //crc8验证
        byte[] bytes = HexUtil.hexStringToBytes(stringBuilder.toString());
        // Masking with 0xFF keeps the low 8 bits, so the CRC fits two hex digits.
        verifyStr = intToHexString(CRC8.calcCrc8(bytes) & 0xFF);
        stringBuilder.insert(0, startSymbol + packageNumStr + "23" + dataLengthStr).append(verifyStr);
        return stringBuilder.toString();
    }

    /**
     * int转16进制,2位字符串
     */
    private String intToHexString(int input) {
        if (input < 16) {
            return "0" + Integer.toHexString(input);
        } else {
            return Integer.toHexString(input);
        }
    }

    /**
     * 根据包的总数改变发送序号
     */
    private void modifySendSequence() {
        if (packageNum > 0) {
            for (int i = 0; i < packageNum; i++) {
                StringBuilder stringBuilder = new StringBuilder(packages[i]);
                packages[i] = stringBuilder.replace(2, 4, intToHexString(packageNum - i - 1)).toString();
            }
        }
    }

    /**
     * 根据返回的信号判别是否发送数据
     */
    public void analyzeReturn(int code) {
        switch (code) {
            case BleFrameUtil.UPDATE_START:
                MyLog.i(TAG, "收到开始信号");
                prepareFrames();
                break;
            case BleFrameUtil.UPDATE_PER_OK:
                MyLog.i(TAG, "第" + currentSendNum + "包校验成功");
                // Uses the count before the increment, with integer division: 3 of 40 gives 300 /
                // 40 = 7%.
                tvPercent.setText(currentSendNum * 100 / packageNum + "%");
                tvProcess.setText(currentSendNum + "/" + packageNum);
                progressBar.incrementProgressBy(1);
                currentSendNum++;
                // After the increment, currentSendNum - 1 is the next zero-based index. With 3
                // frames, the acks send indices 1 and 2; after the third ack, 3 - 4 < 0, so
                // sending stops.
                if (packageNum - currentSendNum >= 0 && perFrameSuccess) {
                    sendPerFrame(currentSendNum - 1);
                    perFrameSuccess = false;
                }
                break;
            case BleFrameUtil.UPDATE_PER_ERROR:
                MyLog.i(TAG, "此包校验失败");
                break;
            case BleFrameUtil.UPDATE_COMPLETE:
                MyLog.i(TAG, "更新成功");
                tvNotice.setText(R.string.label_update_success);
                ivUpdate.setClickable(true);
                setVersionInfo(versionString(MainActivity.mowerVersion), versionString(MainActivity.mowerVersion));
                // Posted as a sticky event, so subscribers that register later still receive it.
                EventBusUtils.postSticky(new UpdateCompleteEvent(this, true));
                break;
        }
    }

    /**
     * 发送每条包
     */
    private void sendFrame(int num) throws Exception {
        MyLog.i(TAG, "发送第" + (num + 1) + "包");
        bleSendFrame(HexUtil.hexStringToBytes(packages[num]), sendHandler);

    }

    /**
     * 添加包携带者的handler
     */
    private void sendFramesStart() {
        sendHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == BleFrameUtil.UPDATE_PER_SEND) {
                    MyLog.i(TAG, "此包发送成功");
                    perFrameSuccess = true;
                }
            }
        };
        currentSendNum = 1;
        sendPerFrame(currentSendNum - 1);
    }

    /**
     * 发送每条包
     */
    private void sendPerFrame(int num) {
        if (sendThread != null) {
            sendThread.interrupt();
        }
        sendThread = new Thread(new SendRunnable(sendHandler, num));
        sendThread.start();
    }

    /**
     * Carries the main-looper handler into readFile on a worker thread; the no-argument
     * constructor leaves the handler null.
     */
    private class ReadRunnable implements Runnable {
        private Handler mainHandler;

        public ReadRunnable() {
        }

        public ReadRunnable(Handler mainHandler) {
            this.mainHandler = mainHandler;
        }

        @Override
        public void run() {

            readFile(mainHandler);
        }

    }

    private class SendRunnable implements Runnable {
        private Handler sendHandler;
        private volatile boolean on = true;
        private int sendNum;

        public SendRunnable() {
        }

        public SendRunnable(Handler sendHandler, int sendNum) {
            this.sendHandler = sendHandler;
            this.sendNum = sendNum;
        }

        @Override
        public void run() {
            try {
                sendFrame(sendNum);
            } catch (Exception e) {
                // Sets the interrupt flag again before the thread ends, so the failure is logged
                // rather than thrown.
                Thread.currentThread().interrupt();
                MyLog.i(TAG, "线程终止");
            }
        }
    }
}
