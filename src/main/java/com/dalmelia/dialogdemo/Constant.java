/*
 * Holds server path suffixes, package names and the internal and external base addresses that
 * DownFileThread joins into download URLs; implementing this interface lets it use them
 * unqualified.
 */
package com.dalmelia.dialogdemo;

public interface Constant {

    String APK = "/UpdateStoreAPk/checkupdate";// 当前应用更新 服务器地址
    String STORE = "/appstore/checkupdate";// AppStore  更新服务器地址
    String DOWNLOAD_APK = "/application/views/app/checkedapp";// 当前应用apk下载地址
    String DOWNLOAD_STORE = "/file";// appStore apk下载地址
    String SP_PN_PAD = "com.dalmelia.skillplayer";
    String AS_PN_PAD = "com.app.appstoreclient";
    String SP_PN_PHONE = "com.dalmelia.skillplayer.phone";
    String AS_PN_PHONE = "com.dalmelia.appsphone";

    // 内网地址
    String URL_IN = "https://10.103.3.175";
    // 外网地址
    String URL_OUT = "https://www.downloads.example:81";


}
