/*
 * Entry points for other modules: the two screen launchers store the registration source in the
 * shared preferences file and then start LoginActivity or UserCenterActivity, and uploadRobotInfo
 * posts a robot's type and serial number along with the stored login. All three share the
 * preferences file that LoginActivity fills.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.UserCenterActivity;
import com.dalmelia.learn.loginmodule.bean.BaseResult;

import java.util.HashMap;

/**
 * 登录模块的入口：登录界面、用户中心、上传机器人信息。
 * 两个字符串参数（调用方传 "1", "1"）模块里没有用到；version 也没有用到。
 */
public class LoginUtils {
    private static final String TAG = "LoginUtils";

    public static void gotoLoginActivity(Activity activity, String s1, String s2, String regSource, String version, int requestCode) {
        saveRegSource(activity, regSource);
        Intent intent = new Intent(activity, LoginActivity.class);
        // The same requestCode goes into the intent, where LoginActivity reads it back as its
        // result code.
        intent.putExtra("requestCode", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void gotoCenterActivity(Activity activity, String s1, String s2, String regSource, String version) {
        saveRegSource(activity, regSource);
        activity.startActivity(new Intent(activity, UserCenterActivity.class));
    }

    /**
     * 上传当前登录用户的机器人类型和序列号
     */
    public static void uploadRobotInfo(Context context, String type, String sn) {
        SharedPreferences pref = context.getSharedPreferences("prefone.txt", Context.MODE_PRIVATE);
        HashMap<String, String> map = new HashMap<>();
        // Without a prior login these are 0 and an empty token.
        map.put("user_id", String.valueOf(pref.getInt("user_id", 0)));
        map.put("token", pref.getString("token", ""));
        map.put("type", type);
        map.put("sn", sn);
        MyOkHttpUtils.getInstance().postByQueue(context, "https://api.shop.example:81/v1/user.robotinfo", map, BaseResult.class, new MyOkHttpUtils.GetTextCallback<BaseResult>() {
            @Override
            public void getText(BaseResult result) {
                // The reply is only logged; callers learn nothing of the outcome.
                Log.d(TAG, "robot info: " + result.getCode() + " " + result.getMsg());
            }

            @Override
            public void fail() {
                Log.d(TAG, "robot info: network error");
            }
        });
    }

    private static void saveRegSource(Context context, String regSource) {
        // commit writes synchronously, so the value is stored before either screen starts.
        context.getSharedPreferences("prefone.txt", Context.MODE_PRIVATE).edit().putString("regSource", regSource).commit();
    }
}
