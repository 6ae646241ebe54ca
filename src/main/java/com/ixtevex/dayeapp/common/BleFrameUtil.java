/*
 * Builds the byte frames sent to the device over BLE and works out the type of the frames it sends
 * back. Each builder clears the shared sFrame buffer and writes a space-separated hex text. The
 * fixed frames are 24 bytes: the 44 59 4d head, a command byte at index 3, eight payload bytes,
 * seven zero bytes and 16 06 01 ff 0a. getReturnFrameType turns each received chunk into hex text
 * in sReturnFrame, joins split chunks through sStickFrame and returns a type code. getDataField
 * and getTwelveData then read that same stored frame, so they must run after it. All state is
 * static and shared, so calls must not overlap.
 */
package com.ixtevex.dayeapp.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.clj.fastble.utils.HexUtil;

public class BleFrameUtil {

    /**
     * 通用应答帧
     */
    public static final int BASE_INFO = 0;
    /**
     * 当前机器时间
     */
    public static final int MOWER_TIME_GET = 1;
    /**
     * 当前语言
     */
    public static final int MOWER_LANGUAGE_GET = 2;
    /**
     * 当前开机pin
     */
    public static final int MOWER_PIN_GET = 3;
    /**
     * 工作时间设置
     */
    public static final int WORK_TIME_SETTING1 = 4;
    /**
     * Public codes 4, 5, 6, 9, 11, 12 and 18 have the same values as the private SEND_ codes that
     * getSendFrameType returns, so its result can be compared with them. The other public codes
     * come from getReturnFrameType.
     */
    public static final int WORK_TIME_SETTING2 = 5;
    /**
     * 工作时间帧
     */
    public static final int WORK_TIME_QUERY = 6;
    /**
     * Returned by getReturnFrameType for reply commands 0x84 and 0x85.
     */
    public static final int WORK_TIME_QUERY_BACK1 = 7;
    public static final int WORK_TIME_QUERY_BACK2 = 8;
    /**
     * 割草高度帧
     */
    public static final int MOWER_CUT_QUERY = 9;
    /**
     * MOWER_CUT_QUERY_BACK is returned for reply command 0x89. MOWER_CUT_SET only matches
     * SEND_MOWER_CUT_SET (11) from getSendFrameType.
     */
    public static final int MOWER_CUT_QUERY_BACK = 10;
    public static final int MOWER_CUT_SET = 11;
    /**
     * PIN码设置
     */
    public static final int PIN_SET = 12;
    /**
     * Returned by getReturnFrameType for reply command 0x86.
     */
    public static final int PIN_SET_BACK = 13;
    /**
     * 程序更新各种进度
     */
    public static final int UPDATE_START = 14;
    /**
     * UPDATE_PER_OK, UPDATE_PER_ERROR and UPDATE_COMPLETE come from isUpdate, which matches a
     * whole raw chunk rather than a 22-byte frame. UPDATE_START comes from reply command 0x8a.
     */
    public static final int UPDATE_PER_OK = 15;
    public static final int UPDATE_PER_ERROR = 16;
    public static final int UPDATE_COMPLETE = 17;
    public static final int UPDATE_PER_SEND = 18;
    /**
     * 防区信息应答帧
     */
    public static final int AREA_MESSAGE_BACK = 19;
    /**
     * 警告信息回复帧
     */
    public static final int ALERT = 20;
    /**
     * 机器系统时间
     */
    public static final int ROBOT_TIME = 21;
    /**
     * 返回帧：收到的字节不能组成一个完整的帧
     */
    private static final int INCOMPLETE_FRAME = -1;
    /**
     * 发送帧：工作时间设置前半
     */
    private static final int SEND_WORK_TIME_SETTING1 = 4;
    /**
     * 发送帧：工作时间设置后半
     */
    private static final int SEND_WORK_TIME_SETTING2 = 5;
    /**
     * 发送帧：查询工作时间
     */
    private static final int SEND_WORK_TIME_QUERY = 6;
    /**
     * 发送帧：查询割草高度
     */
    private static final int SEND_MOWER_CUT_QUERY = 9;
    /**
     * 发送帧：割草高度
     */
    private static final int SEND_MOWER_CUT_SET = 11;
    /**
     * 发送帧：pin码设置
     */
    private static final int SEND_PIN_SET = 12;
    /**
     * 发送帧：程序更新发送帧
     */
    private final static int SEND_UPDATE_PER = 18;

    /**
     * Twelve-byte tail with a space at each end: seven zero bytes, then the same 16 06 01 ff 0a
     * that the fixed frames end with.
     */
    private static final String sFrameEnd;//帧尾
    /**
     * Three-byte head. Its trailing space lets the command byte follow directly, and with the
     * spaces removed it is the 44594d text that every reply must start with.
     */
    private static final String sFrameHead;//帧头

    /**
     * Reused by every builder, which clears it first. Each result is converted to bytes before the
     * next builder clears it.
     */
    private static final StringBuilder sFrame;//组装帧
    /**
     * Hex text of a frame cut off at the end of a chunk. It is kept across calls until a later
     * chunk that does not start with 44 is joined to it.
     */
    private static final StringBuilder sStickFrame;//粘包帧
    /**
     * Hex text of the last chunk or joined frame. getDataField and getTwelveData read it, so they
     * see whatever getReturnFrameType left here.
     */
    private static final StringBuilder sReturnFrame;//组装返回帧

    private final static String TAG = "BleFrameUtil";

    static {
        sFrameHead = "44 59 4d ";
        sFrameEnd = " 00 00 00 00 00 00 00 16 06 01 ff 0a ";

        sFrame = new StringBuilder();
        sStickFrame = new StringBuilder();
        sReturnFrame = new StringBuilder();
    }

    /********************发送帧***************************************************/

    /**
     * 查询机器基本信息
     */
    public static byte[] queryBase() {
        sFrame.setLength(0);
        // 24 bytes: the head, command 0x00, eight 0x11 bytes, seven zeros and the tail.
        sFrame.append("44 59 4d 00 11 11 11 11 11 11 11 11 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 开始工作
     */
    public static byte[] goToWork() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 回归基站
     */
    public static byte[] backToStation() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 机器开机
     */
    public static byte[] mowerStart() {
        sFrame.setLength(0);
        // Command 0x01 carries an action in byte 4: 00 here, 01 in mowerStop, 02 in goToWork and
        // 03 in backToStation.
        sFrame.append("44 59 4d 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 机器停机
     */
    public static byte[] mowerStop() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 警告信息查询
     */
    public static byte[] queryAlert() {
        sFrame.setLength(0);
        // Command 0x1e with 01 in byte 4.
        sFrame.append("44 59 4d 1e 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询机器当前系统时间
     */
    public static byte[] queryRobotTime() {
        sFrame.setLength(0);
        // Command 0x1f, unlike queryTime, which sends command 0x12.
        sFrame.append("44 59 4d 1f 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询开机语言
     */
    public static byte[] queryLanguage() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 13 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置开机语言
     */
    public static byte[] setLanguage(@NonNull String langId) {
        sFrame.setLength(0);
        // Command 0x03. The frame keeps the 24-byte length of the fixed frames only when langId is
        // eight space-separated hex bytes: 3 head + 1 command + 8 + 12 tail.
        sFrame.append(sFrameHead)
                .append("03 ").append(langId).append(" 00 00 00 00 00 00 00 16 06 01 ff 0a ");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询机器当前系统时间
     */
    public static byte[] queryTime() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 12 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置机器当前系统时间
     */
    public static byte[] setMowerTime(@NonNull String time) {
        sFrame.setLength(0);
        // Command 0x02. As with setLanguage, the frame is 24 bytes only when time holds eight
        // space-separated hex bytes.
        sFrame.append(sFrameHead)
                .append("02 ").append(time).append(" 00 00 00 00 00 00 00 16 06 01 ff 0a ");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询PIN码
     */
    public static byte[] queryPIN() {
        sFrame.setLength(0);
        // Command 0x0c, with all payload bytes zero.
        sFrame.append("44 59 4d 0c 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置2组工作时间
     */
    public static byte[][] setWorkTime(@NonNull String[] workTime) {
        // workTime needs at least two entries. Index 0 fills the 0x04 frame and index 1 fills the
        // 0x05 frame.
        byte[][] workTimeSet = new byte[2][];

        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("04 ").append(workTime[0]).append(" 00 00 00 00 00 00 00 16 06 01 ff 0a ");
        // Converted before sFrame is cleared for the second frame, so the second build cannot
        // change this result.
        workTimeSet[0] = HexUtil.hexStringToBytes(sFrame.toString(), " ");

        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("05 ").append(workTime[1]).append(" 00 00 00 00 00 00 00 16 06 01 ff 0a ");
        workTimeSet[1] = HexUtil.hexStringToBytes(sFrame.toString(), " ");

        return workTimeSet;
    }

    /**
     * 查询2组工作时间
     */
    public static byte[] queryWorkTime() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 14 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询割草高度
     */
    public static byte[] queryMowerCut() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 19 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置割草高度
     */
    public static byte[] setMowerCut(@NonNull String height) {
        sFrame.setLength(0);
        // Command 0x09. sFrameEnd supplies the same tail that the other setters spell out.
        sFrame.append(sFrameHead).append("09 ").append(height).append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置PIN码
     */
    public static byte[] setPin(@NonNull String pin) {
        sFrame.setLength(0);
        // Command 0x06, which getSendFrameType reports as SEND_PIN_SET.
        sFrame.append(sFrameHead)
                .append("06 ").append(pin).append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 持续向前
     */
    public static byte[] mowerStraight() {
        sFrame.setLength(0);
        // Command 0x08 is manual control, with an action in byte 4: 01 forward, 02 back, 03 left,
        // 04 right, 05 stop moving, 06 blade on, 07 blade off, 08 end manual control.
        sFrame.append("44 59 4d 08 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 持续向后
     */
    public static byte[] mowerBack() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 向左转
     */
    public static byte[] mowerLeft() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 向右转
     */
    public static byte[] mowerRight() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 04 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 停止方向控制
     */
    public static byte[] mowerControlStop() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 停止刀片
     */
    public static byte[] mowerStopBlade() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 07 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 启动刀片
     */
    public static byte[] mowerStartBlade() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 06 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 关闭手动控制
     */
    public static byte[] mowerForceStop() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 08 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 防区查询
     */
    public static byte[] queryArea() {
        sFrame.setLength(0);
        // Command 0x1d with all payload bytes zero.
        sFrame.append("44 59 4d 1d 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 防区设置
     */
    public static byte[] setArea(@NonNull String area) {
        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("0d").append(area).append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 判断发送帧的类型
     */
    public static int getSendFrameType(@NonNull byte[] bytes) {
        // formatHexString gives two hex characters per byte with no separators, so each text
        // position is twice the byte index.
        String result = HexUtil.formatHexString(bytes);
        int type = -1;
        // Characters 6 to 8 hold byte 3, the command byte, and fewer than four bytes makes
        // substring throw. For example, queryMowerCut's 0x19 gives SEND_MOWER_CUT_QUERY (9), while
        // an unlisted code leaves -1.
        int sign = Integer.parseInt(result.substring(6, 8), 16);
        switch (sign) {
            case 0x04:
                type = SEND_WORK_TIME_SETTING1;
                break;
            case 0x05:
                type = SEND_WORK_TIME_SETTING2;
                break;
            case 0x19:
                type = SEND_MOWER_CUT_QUERY;
                break;
            case 0x09:
                type = SEND_MOWER_CUT_SET;
                break;
            case 0x14:
                type = SEND_WORK_TIME_QUERY;
                break;
            case 0x06:
                type = SEND_PIN_SET;
                break;
        }

        // Checked after the switch, so a first byte of 0x23 ('#') marks an update packet and
        // overrides any command match.
        if (Integer.parseInt(result.substring(0, 2), 16) == '#') {
            type = SEND_UPDATE_PER;
        }
        return type;
    }

    /*********************返回帧******************************************************/

    public static int getReturnFrameType(@NonNull byte[] bytes) {
        // Cleared on each call, so only the current chunk plus any joined leftover is examined.
        sReturnFrame.setLength(0);
        sReturnFrame.append(HexUtil.formatHexString(bytes));
        int type = -1;
        // Update replies are whole chunks compared as text. They skip the length checks and leave
        // sStickFrame unchanged.
        type = isUpdate(sReturnFrame.toString());
        if (type > 0) {
            return type;
        }

        // 44 hex characters are 22 bytes, one complete reply frame. Any other length is either a
        // continuation or holds a cut-off frame.
        if (sReturnFrame.length() != 44) {
            // A chunk that does not start with the head byte is treated as the rest of a cut off
            // frame and is joined after the stored leftover, which is then used up.
            if (sStickFrame.length() != 0 && sReturnFrame.indexOf("44") != 0) { //粘包,拼接
                // Example: a stored 8-byte leftover plus a 14-byte continuation gives 44
                // characters, which then parse. The leftover is cleared first, so a join of any
                // other length is reported incomplete and is not kept.
                sReturnFrame.insert(0, sStickFrame);
                sStickFrame.setLength(0);
            } else {  //返回帧不完整，截取残包
                // Keeps everything from the last frame head onward as the start of the next frame
                // and drops it from this chunk. The search runs on the hex text, so only a head
                // that starts on a byte boundary (an even place) counts.
                String head = sFrameHead.replace(" ", "");
                int stickPos = sReturnFrame.lastIndexOf(head);
                while (stickPos > 0 && stickPos % 2 != 0) {
                    stickPos = sReturnFrame.lastIndexOf(head, stickPos - 1);
                }
                // No head at an even place: the chunk is dropped and any stored leftover stays as
                // it was.
                if (stickPos == -1) {
                    return INCOMPLETE_FRAME;
                }
                // Example: a 30-byte chunk with heads at characters 0 and 44 stores the last 16
                // characters and keeps the first 44, which then parse. A chunk whose only head is
                // at 0 moves entirely into sStickFrame and leaves sReturnFrame empty, so the check
                // below reports it incomplete.
                String returnStickFrame = sReturnFrame.substring(stickPos);
                sStickFrame.setLength(0);//装入残包重新计算数据
                sStickFrame.append(returnStickFrame);
                sReturnFrame.delete(stickPos, sReturnFrame.length());//去除残帧
            }
        }

        // The frame must now be exactly 44 characters and start with the head, compared without
        // regard to case.
        if (sReturnFrame.length() != 44 || !sReturnFrame.substring(0, 6).equalsIgnoreCase(sFrameHead.replace(" ", ""))) {
            return INCOMPLETE_FRAME;
        } else {
            // Byte 3 is the reply command. A code not listed here leaves -1, the same value as
            // INCOMPLETE_FRAME, so callers cannot tell the two apart.
            switch (Integer.parseInt(sReturnFrame.substring(6, 8), 16)) {
                case 0x80:  //通用数据帧0x80
                    type = BASE_INFO;
                    break;
                case 0x82:  //机器时间0x82
                    type = MOWER_TIME_GET;
                    break;
                case 0x83:  //开机语言0x83
                    type = MOWER_LANGUAGE_GET;
                    break;
                case 0x8c:  //pin码0x8c
                    type = MOWER_PIN_GET;
                    break;
                case 0x84:  //查询工作时间0x84
                    type = WORK_TIME_QUERY_BACK1;
                    break;
                case 0x85:  //查询工作时间0x85
                    type = WORK_TIME_QUERY_BACK2;
                    break;
                case 0x89:  //割草高度返回帧0x89
                    type = MOWER_CUT_QUERY_BACK;
                    break;
                case 0x86:  //PIN码设置0x86
                    type = PIN_SET_BACK;
                    break;
                case 0x8a:  //程序更新开始0x8a
                    type = UPDATE_START;
                    break;
                case 0x8d:  //防区信息回复帧0x8d
                    type = AREA_MESSAGE_BACK;
                    break;
                case 0x8e:  //警告信息回复帧0x8e
                    type = ALERT;
                    break;
                case 0x8f:  //机器系统时间0x8f
                    type = ROBOT_TIME;
                    break;
            }
        }
        return type;
    }

    @Nullable
    public static byte[] getDataField() throws Exception {

        byte[] data = new byte[8];
        // Returns null when the stored chunk was an update reply, since it holds no frame. The
        // method reads sReturnFrame as the last getReturnFrameType call left it.
        if (isUpdate(sReturnFrame.toString()) > 0){
            return null;
        }
        // Throws when the stored text is not a complete frame, for example after an
        // INCOMPLETE_FRAME result.
        if (sReturnFrame.length() != 44 || !sReturnFrame.substring(0, 6).equalsIgnoreCase(sFrameHead.replace(" ", ""))) {
            throw new Exception("错误的格式");
        }

        // Bytes 4 to 11 follow the head and the command byte. In a 22-byte frame, ten bytes remain
        // after them.
        System.arraycopy(HexUtil.hexStringToBytes(sReturnFrame.toString()), 4, data, 0, 8);
        return data;
    }

    @Nullable
    public static byte[] getTwelveData() throws Exception{

        byte[] data = new byte[12];
        if (isUpdate(sReturnFrame.toString()) > 0){
            return null;
        }

        if (sReturnFrame.length() != 44 || !sReturnFrame.substring(0, 6).equalsIgnoreCase(sFrameHead.replace(" ", ""))) {
            throw new Exception("错误的格式");
        }

        // Bytes 4 to 15 give twelve payload bytes, leaving six of the 22 after them.
        System.arraycopy(HexUtil.hexStringToBytes(sReturnFrame.toString()), 4, data, 0, 12);
        return data;
    }

    /**
     * 判断是否是程序更新
     */
    private static int isUpdate(String result) {
        if (result.equalsIgnoreCase("4f4b")) { //程序更新OK帧  4f 4b
            return UPDATE_PER_OK;
        } else if (result.equalsIgnoreCase("454f52524f52454f52524f52")) { //程序更新ERROR帧  45 4f 52 52 4f 52
            return UPDATE_PER_ERROR;
        } else if (result.equalsIgnoreCase("ffff")) {
            return UPDATE_COMPLETE;
        }
        return -1;
    }
}
