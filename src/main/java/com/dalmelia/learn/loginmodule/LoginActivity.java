/*
 * Login screen: the user enters a phone number and password, the button checks the number and
 * posts both to the login endpoint through MyOkHttpUtils' queue, and a successful reply is written
 * to the preferences file that UserCenterActivity and LoginUtils also read. A loading dialog
 * covers the request and is closed in both the success and the failure callback. On success the
 * screen finishes with loginState set to success for the caller that opened it through
 * LoginUtils.gotoLoginActivity.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.UserLogin;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;

import java.util.HashMap;

/**
 * 手机号 + 密码登录，成功后保存用户并把登录状态（loginState）返回给调用者
 */
public class LoginActivity extends MyBaseActivity {

    private Dialog mLoginDialog;
    private EditText mPhoneNum;
    private EditText mPwd;
    private ImageView mPwdShowHide;
    private Button mLogin;
    /**
     * Opened under the same file name as in UserCenterActivity and LoginUtils; after login it
     * holds user_id, token, mobile and birthday.
     */
    private SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_login);
        mPref = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        ((TextView) findViewById(R.id.head_tv)).setText(R.string.lm_login);
        mPhoneNum = (EditText) findViewById(R.id.et_phone_number);
        mPwd = (EditText) findViewById(R.id.et_pwd);
        mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mLogin = (Button) findViewById(R.id.btn_login);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit of either field, so the login button's state follows both
                // values together.
                testBtnsSatetwo(getEditTextData(mPhoneNum), getEditTextData(mPwd), mLogin);
            }
        };
        mPhoneNum.addTextChangedListener(textWatcher);
        // One watcher serves both fields.
        mPwd.addTextChangedListener(textWatcher);

        findViewById(R.id.head_iv_back).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
        mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                setEdittextShowHide(mPwd, mPwdShowHide, 1);
            }
        });
        findViewById(R.id.tv_forget_password).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
            }
        });
        mLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // A number that fails testPhoneNumber only shows a toast; no dialog opens and no
                // request is sent.
                if (testPhoneNumber(getEditTextData(mPhoneNum))) {
                    // Opened before the request starts and kept in mLoginDialog so that either
                    // callback can close it.
                    mLoginDialog = LoadingDialogUtils.createLoadingDialog(LoginActivity.this);
                    login();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.lm_constant_error_photo_number), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void login() {
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", getEditTextData(mPhoneNum));
        map.put("pwd", getEditTextData(mPwd));
        // device_type is always sent as android.
        map.put("device_type", "android");
        MyOkHttpUtils.getInstance().postByQueue(this, "https://api.shop.example:81/v1/user.login", map, UserLogin.class, new MyOkHttpUtils.GetTextCallback<UserLogin>() {
            @Override
            public void getText(UserLogin result) {
                LoadingDialogUtils.closeDialog(mLoginDialog);
                // Any non-zero code is a refusal by the server: its message is shown and the
                // screen stays open for another try.
                if (result.getCode() != 0) {
                    ServerReturnMessageHelper.showServerMessage(LoginActivity.this, result.getCode(), result.getMsg());
                    return;
                }
                UserLogin.Data user = result.getData();
                // commit writes synchronously, so the values are stored before finish and before
                // any screen that reads them starts.
                mPref.edit().putInt("user_id", user.user_id).putString("token", user.token)
                        .putString("mobile", user.mobile).putString("birthday", user.birthday).commit();
                // The result code is the requestCode extra that gotoLoginActivity puts in the
                // intent, or RESULT_OK when the extra is missing.
                settingRestultData("loginState", "success", getIntent().getIntExtra("requestCode", RESULT_OK));
                finish();
            }

            @Override
            public void fail() {
                // The failure path closes the dialog too; it is not cancelable, so left open it
                // would cover the screen.
                LoadingDialogUtils.closeDialog(mLoginDialog);
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
