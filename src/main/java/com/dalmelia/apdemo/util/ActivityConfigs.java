/*
 * Holds shared names and codes for dialog and activity messaging: intent extra keys, result type
 * codes, broadcast action strings and bundle keys, plus two mutable flags. ScreenBroadcastReceiver
 * sends BROADCAST_EVENT_KILL_DIALOGACTIVITY and KillActivityReceiver matches against it, so both
 * depend on the same field value.
 */
package com.dalmelia.apdemo.util;

public class ActivityConfigs {
    public static final String CLOSE_DIALOG = "close_dialog";
    public static final String TYPE = "type";
    public static final int ERROR_TYPE = 1;
    public static final int REPEAT_TYPE = 2;
    public static final int SUCCESS_TYPE = 3;
    public static final int RECONNECT_TYPE = 4;
    public static final String SHOW_WIFI_DIALOG = "show_wifi_dialog";
    public static final String SHOW_WIFI_LOADING_DIALOG = "show_wifi_loading_dialog";

    /**
     * Start as false and true respectively; any class in the process may flip them.
     */
    public static boolean isNext = false;
    public static boolean isCancel = true;
    /**
     * These action names are not final, so reassigning one at runtime changes both what senders
     * emit and what receivers match.
     */
    public static String BROADCAST_EVENT_KILL_DIALOGACTIVITY = "dalmelia_event_kill_DialogActivity";
    public static String BROADCAST_EVENT_KILL_SCANC0ACTIVITY = "dalmelia_event_kill_ScanC0Activity";
    public static String BROADCAST_EVENT_SHOW_LOADINGACTIVITY = "dalmelia_event_show_LoadingActivity";
    public static String BROADCAST_EVENT_SHOW_CONNECT_SUCCESS = "dalmelia_event_show_connect_success";
    public static String BROADCAST_EVENT_SHOW_CONNECT_FAILED = "dalmelia_event_show_connect_failed";
    //    固件升级成功
    public static String BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS = "dalmelia_event_robot_upgrage_success";
    //    固件升级失败
    public static String BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED = "dalmelia_event_robot_upgrage_failed";

    /**
     * Keys for values carried in a Bundle, kept here so the code that writes an entry and the code
     * that reads it use the same string.
     */
    public static String BUNDLE_KEY_APP_TYPE = "key_app_type";
    public static String BUNDLE_KEY_APP_VERSION = "key_app_version";
    public static String BUNDLE_KEY_MESSAGE = "key_app_message";
    public static String BUNDLE_KEY_ROBOT_IP = "key_robot_ip";

}
