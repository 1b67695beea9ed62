/*
 * Central store of protocol constants and process-wide mutable state for talking to a robot over
 * UDP and TCP: ports, packet limits, command and return codes, robot and app type codes, and
 * runtime values such as the robot IP, version strings and connection flags. The final fields fix
 * the wire values. The non-final statics act as shared state that any class can read or overwrite,
 * as ScreenBroadcastReceiver does with IS_SCREEN_ON and IS_CARRY_OUT_OFF.
 */
package com.dalmelia.apdemo.util;

public class GlobalConfig {
    public static final int LOG_LEVEL = 1;
    /**
     * Each traffic kind gets its own port per transport; for example, file traffic uses 8888 over
     * UDP and 8890 over TCP.
     */
    public static final int UDP_BROADCAST_PORT = 7777;
    public static final int UDP_CONTROL_PORT = 9999;
    public static final int UDP_FILE_PORT = 8888;
    public static final String APP_LIB_VERSION = "1.1.0.25";
    /**
     * 16384 bytes (16 KiB) is the size cap named for one TCP packet.
     */
    public static final int TCP_BAG_MAX_SIZE = 16384;
    public static final int UDP_PORT_TYPE_F = 40001;
    public static final int UDP_PORT_TYPE_CAMERA = 40004;//传输摄像头数据
    public static final int UDP_PORT_TYPE_DISPLAYWINDOW = 8686;
    public static final int TCP_LONG_LINKS_PORT = 10086;
    public static final int TCP_CONTROL_PORT = 8889;
    public static final int TCP_FILE_PORT = 8890;
    //新协议从此下标进行传输
    public static final int FILE_PROTOCOL_MIN_LENGTH = 10;
    public static final int PROTOCOL_MIN_LENGTH = 12;
    public static final int FILE_TYPE_apk = 1;
    public static final int FILE_TYPE_zip = 2;
    public static final int FILE_TYPE_bin = 3;
    /**
     * Stays null until some code assigns it, so readers must allow for null.
     */
    public static byte[] QUADS;
    public static String BROADCAST_IP = "255.255.255.255";
    public static String ROBOT_IP = "";
    public static String APP_VERSION = "";
    public static String STM32_VERSION = "255.255.255.255";


    /**
     * Return-code values overlap across groups: CMD_BROADCAST_RETURN_CMD3_2 and
     * CMD_FILE_RETURN_CMD1 are both 1, and CMD_BROADCAST_RETURN_CMD2_1, CMD_FILE_RETURN_CMD5 and
     * CMMD_OXA0 are all 160 (0xA0). A code therefore only has meaning within its own group.
     */
    public static final int CMD_BROADCAST_RETURN_CMD1 = 0;
    public static final int CMD_BROADCAST_RETURN_CMD2_1 = 160;
    public static final int CMD_BROADCAST_RETURN_CMD3_1_5_1 = 9;
    public static final int CMD_BROADCAST_RETURN_CMD3_1_5_2 = 163;
    public static final int CMD_BROADCAST_RETURN_CMD3_2 = 1;
    public static final int CMD_BROADCAST_RETURN_CMD5_2 = 2;
    public static final int CMD_BROADCAST_RETURN_CMD7_2 = 3;
    public static final int CMD_BROADCAST_RETURN_CMD6_2 = 4;
    public static final int CMD_BROADCAST_RETURN_CMD4_2 = 255;
    public static final int CMD_FILE_RETURN_CMD1 = 1;
    public static final int CMD_FILE_RETURN_CMD2 = 2;
    public static final int CMD_FILE_RETURN_CMD3 = 3;
    public static final int CMD_FILE_RETURN_CMD4 = 4;
    public static final int CMD_FILE_RETURN_CMD5 = 160;
    public static final int CMD_FILE_RETURN_CMD6 = 5;
    public static final int CMD_FILE_RETURN_CMD7 = 6;
    public static final int CMD_FILE_RETURN_CMD8 = 7;


    /**
     * The name suffixes copy hex digits rather than decimal values, so CMMD_OX10 is 16 and
     * CMMD_OX21 is 33.
     */
    public static final int CMMD_OX00 = 0x00;
    public static final int CMMD_OX01 = 0x1;
    public static final int CMMD_OX02 = 0x2;
    public static final int CMMD_OX03 = 0x3;
    public static final int CMMD_OX04 = 0x4;
    public static final int CMMD_OX05 = 0x5;
    public static final int CMMD_OX06 = 0x6;
    public static final int CMMD_OX07 = 0x7;
    public static final int CMMD_OX08 = 0x8;
    public static final int CMMD_OX09 = 0x9;
    public static final int CMMD_OX10 = 0x10;
    public static final int CMMD_OX11 = 0x11;
    public static final int CMMD_OX12 = 0x12;
    public static final int CMMD_OX20 = 0x20;
    public static final int CMMD_OX21 = 0x21;
    public static final int CMMD_OX22 = 0x22;
    public static final int CMMD_OX40 = 0x40;
    public static final int CMMD_OXA0 = 0xA0;
    public static final int CMMD_OXA6 = 0xA6;
    public static final int GET_IP = 0xC0;

    /**
     * The codes run 0 to 6, skip 7 and resume with ROBOT_TYPE_C0 at 8.
     */
    public static final int ROBOT_TYPE_COM = 0;
    public static final int ROBOT_TYPE_C = 1;
    public static final int ROBOT_TYPE_M = 2;
    public static final int ROBOT_TYPE_H = 3;
    public static final int ROBOT_TYPE_F = 4;
    public static final int ROBOT_TYPE_S = 5;
    public static final int ROBOT_TYPE_AF = 6;
    public static final int ROBOT_TYPE_C0 = 8;

    /**
     * Starting at -1 keeps the initial value outside the stop and run codes 0 and 1 defined just
     * below.
     */
    public static int PROGRAMME_RUN = -1;
    public static int BRAIN_VERSION = -1;

    public static final int REVERSE_DATA_PROGRAMME_STOP = 0;
    public static final int REVERSE_DATA_PROGRAMME_RUN = 1;

    /**
     * Starts at -1 like the other runtime state values here, until code stores a real state.
     */
    public static int MOTOR_PROTECTION_STATE = -1;

    public static final int MEDIA_FILE_TYPE_AUDIO = 1;
    public static final int MEDIA_FILE_TYPE_VIDEO = 2;
    public static final int MEDIA_FILE_TYPE_IMG = 3;

    /**
     * Process-wide connection and screen flags with no guarding; any class may read or write them
     * at any time.
     */
    public static boolean IS_CONNECT_AGAIN = true;
    public static boolean IS_SET_ROBOT_TYPE = false;
    public static boolean IS_RECONNECT = true;
    public static boolean IS_CANCEL_KEEP_LIVE = false;
    public static boolean IS_SCREEN_ON = true;
    public static boolean IS_CARRY_OUT_OFF = false;
    /**
     * Stays null until assigned, so readers must allow for null.
     */
    public static String APP_PACKAGE_NAME = null;
    public static int BRAIN_TYPE = 0;
    //    以下信息发送到App端
    public static int APP_TYPE = 0;
    /**
     * The type codes span 0x00 to 0x09 and then 12 and 13, which leaves 10 and 11 unused.
     * APP_DEFAULT (-2) and PAD_APP_DISCONNECT (-1) are negative, so they never collide with a real
     * type code.
     */
    public static final int APP_TYPE_0 = 0x00;
    public static final int APP_TYPE_1 = 0x01;
    public static final int APP_TYPE_2 = 0x02;
    public static final int APP_TYPE_3 = 0x03;
    public static final int APP_TYPE_4 = 0x04;
    public static final int APP_TYPE_5 = 0x05;
    public static final int APP_TYPE_6 = 0x06;
    public static final int APP_TYPE_7 = 0x07;
    public static final int APP_TYPE_8 = 0x08;
    public static final int APP_TYPE_9 = 0x09;
    public static final int APP_DEFAULT = -2;
    public static final int PAD_APP_DISCONNECT = -1;
    public static final int APP_TYPE_S = 12;
    public static final int APP_TYPE_SKILL_CREATOR = 13;
    /**
     * These flag values 0 to 7 overlap numerically with APP_TYPE_0 to APP_TYPE_7, but they form a
     * separate series and should not be mixed with the type codes.
     */
    public static final int KNOW_ROBOT_APP_FLAG = 0;
    public static final int PROGRAM_ROBOT_APP_FLAG = 1;
    public static final int DALMELIA_CHART_APP_FLAG = 2;
    public static final int DALMELIA_SCRATCH_APP_FLAG = 3;
    public static final int SKILL_PLAYER_APP_FLAG = 4;
    public static final int XICHEN_CONTROL_APP_FLAG = 5;
    public static final int TIQIU_APP_FLAG = 6;
    public static final int JIUYUAN_APP_FLAG = 7;

    //********功能不一致的或者需要进行区别处理的
    //断开连接后不需要重新连接的wifi
    public static final int[] CLOSE_SOCKET_AFTER_CONNECTED = new int[]{2, 3};
    /**
     * Stays null and -1 until code stores the values read at runtime.
     */
    public static String BRAIN_D_STM32_VERSION = null;
    public static int BRAIN_D_LANGUAGE = -1;
    public static int APP_OPS_STATE = 0;
    /**
     * Starts at 0 and is kept as shared mutable state, so any class may advance or reset it.
     */
    public static int BRAIND_HEARDBEAT_INDEX = 0;

    //BRAIN D status
    public static final int ROBOT_BRAIN_D_STATUS_IDLE = 0;//空闲
}
