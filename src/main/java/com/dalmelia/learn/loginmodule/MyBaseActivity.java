/*
 * Base activity with the helpers shared by the login-module screens. onCreate reads an
 * "orientation" value from "prefone.txt" and applies it: "0" means landscape, any other stored
 * value means portrait. Validation helpers delegate to one lazily created MatchEditText. The
 * helpers also cover button enabling, password visibility and a 60-second verification countdown,
 * which must be started before it can be cancelled.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.YzmCountTimesDown;

import java.io.File;

public class MyBaseActivity extends Activity {
    /**
     * One-shot latch: setEdittextShowHide changes it from 1 to 0 the first time it is called with
     * i == 1.
     */
    private int counts = 1;
    /**
     * false means the next toggle masks the text; true means it shows it.
     */
    private boolean showorhide;

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private MatchEditText matchEditText;

    private YzmCountTimesDown yzmCountTimesDown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pref is always null on a new instance, so it is loaded here, and editor is kept for
        // clearPref.
        if (pref == null) {
            pref = getSharedPreferences("prefone.txt", MODE_PRIVATE);// 文件不存在创建
            editor = pref.edit();
        }

        // With no stored value, the orientation is left unchanged and only logged.
        String designFlag = pref.getString("orientation", "");
        if (designFlag.equals("")) {
            Log.d("screenstate", "数据为空");
        } else {
            setScreenOrienta(designFlag);
        }
    }

    /**
     * Overwrites "regSource" and writes it with commit, which saves synchronously.
     */
    protected void clearPref() {
        if (pref != null && editor != null) {
            editor.putString("regSource", "");
            editor.commit();
        }
    }

    /**
     * With i == 1, the first call forces showorhide to true, so the text is shown plainly and the
     * flag flips to false; a second call with i == 1 skips the latch and masks the text. With i ==
     * 0 and the initial false, the first call masks the text.
     */
    protected void setEdittextShowHide(EditText editText, ImageView imageView, int i) {
        if (i == 1) {
            if (counts == 1) {
                counts = 1;
                showorhide = true;
                counts = 0;
            }
        }

        if (!showorhide) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageView.setImageResource(R.mipmap.lm_mimaeyeclose);
            showorhide = !showorhide;
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showorhide = !showorhide;
            imageView.setImageResource(R.mipmap.lm_mimaeyeopen);
        }
    }

    //60s倒计时函数
    protected void myCountsTimeDown(TextView textView) {
        // The countdown runs 60000 ms with a tick every 1000 ms, which gives 60 ticks. Each call
        // replaces the stored timer, so a later cancel reaches only the latest one.
        yzmCountTimesDown = new YzmCountTimesDown(textView, 60000, 1000, this);
        yzmCountTimesDown.start();
    }

    //60s倒计时的终止函数
    protected void myCountSTimeCancle(TextView textView) {
        // Uses the timer from the last myCountsTimeDown call, then restores the link's colour,
        // text and clickability.
        yzmCountTimesDown.cancel();
        textView.setTextColor(Color.parseColor("#848b9a"));
        String getVerifyCode = getResources().getString(R.string.lm_get_verification_code);
        textView.setText(getVerifyCode);
        textView.setClickable(true);
    }

    //设置返回给上一个界面的数据
    protected void settingRestultData(String result, String data, int requestCode) {
        // The data goes under the key given by result, and requestCode is passed to setResult as
        // the result code.
        Intent intent = new Intent();
        intent.putExtra(result, data);
        setResult(requestCode, intent); // 回调处理

    }

    //检查两个编辑框中是否有内容 给Button 设置是否可以点击的模式
    protected void testBtnsSatetwo(String str1, String str2, Button btn) {

        // Only an exact empty string counts as missing, so a field holding just spaces enables the
        // button.
        if (str1.equals("") || str2.equals("")) {
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
        }
    }

    //检查三个编辑框中是否有内容 给Button 设置是否可以点击的模式
    protected void testBtnsSatethree(String str1, String str2, String str3, Button btn) {

        if (str1.equals("") || str2.equals("") || str3.equals("")) {
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
        }
    }

    /**
     * 返回判断是否符合密码正则
     */
    protected boolean testPassward(String mPassword) {
        // The same MatchEditText instance serves all four validators and is created on whichever
        // runs first.
        if (matchEditText == null) {
            matchEditText = new MatchEditText();
        }
        return matchEditText.checkPassword(mPassword);
    }

    /**
     * 返回判断是否符合手机号的正则
     */
    protected boolean testPhoneNumber(String mPhoneNumber) {
        if (matchEditText == null) {
            matchEditText = new MatchEditText();
        }
        return matchEditText.checkMobile(mPhoneNumber);
    }

    /**
     * 判断邮箱地址
     */
    protected boolean testEmailFormat(String emailNumber) {
        if (matchEditText == null) {
            matchEditText = new MatchEditText();
        }
        return matchEditText.checkEmail(emailNumber);
    }

    /**
     * 返回判断是否英文版手机号的正则
     */
    protected boolean testPhoneNumBer_en(String mPhoneNumber) {
        if (matchEditText == null) {
            matchEditText = new MatchEditText();
        }
        return matchEditText.checkMobile_En(mPhoneNumber);
    }

    /**
     * 获取编辑框数据
     *
     * @param editText 编辑框
     * @return 字符串
     */
    protected String getEditTextData(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * 打开系统安装界面安装指定路径的apk
     */
    public static void install(Context mContext, String mUrl) {

        // Opens the file at mUrl with the APK MIME type so the system installer handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri
                .fromFile(new File(mUrl)), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * 判断文件是否存在
     * true 存在
     * false 不存在
     */
    public boolean testPhotoExist(String path) {
        // File.exists also returns true for a directory at that path.
        File file = new File(path);
        return file.exists();
    }

    /**
     * 横竖屏设置的检测
     */
    public void setScreenOrienta(String status) {
        // Only the exact string "0" selects landscape.
        if (status.equals("0")) {
            Log.d("screenstate", "设置了屏幕横屏");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.d("screenstate", "设置了屏幕竖屏");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }
}
