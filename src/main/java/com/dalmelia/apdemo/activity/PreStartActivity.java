/*
 * Acts as a launch trampoline: it reads the int extra "Activity", retargets its own incoming
 * intent to the matching screen, finishes itself and starts that screen. Because the same intent
 * is forwarded, every extra it carries reaches the target. The private updateLanguage maps Taiwan
 * and Hong Kong country codes to the Taiwan locale.
 */
package com.dalmelia.apdemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * 这个是预启动的Activity,根据传入的参数开启合适的Activity
 */
public class PreStartActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Missing or unknown values fall through to ScanActivity. For example, 0 opens
        // ScanActivity and 3 opens ScanC0Activity.
        int action = getIntent().getIntExtra("Activity", 0);
        // Reusing the received intent keeps its extras, such as "type" or "activity_action", for
        // the target screen.
        Intent intent = getIntent();
        if (action == 1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, DialogActivity.class);
        }else if (action == 2) {
            intent.setClass(this, LoadingActivity.class);
        } else if(action==3){
            intent.setClass(this, ScanC0Activity.class);
        } else {
            intent.setClass(this, ScanActivity.class);
        }
        finish();
        startActivity(intent);
        super.onCreate(savedInstanceState);
    }


    //更新语言
    private void updateLanguage() {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        String langu = Locale.getDefault().getCountry();
        // Both "TW" and "HK" map to Locale.TAIWAN. Any other country keeps the current config
        // locale, though updateConfiguration is still applied.
        if ("TW".equals(langu)) {
            config.locale = Locale.TAIWAN;
        } else if ("HK".equals(langu)) {
            config.locale = Locale.TAIWAN;
        }
        resources.updateConfiguration(config, dm);
    }

}
