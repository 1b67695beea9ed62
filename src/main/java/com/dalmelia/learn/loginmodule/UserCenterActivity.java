/*
 * User center screen: shows the mobile number and birthday stored at login, lets the user pick a
 * birthday with TimePickerUtils and saves it to the server, and uploads an avatar from a typed
 * file path through UploadTask. Requests carry the user_id and token that LoginActivity stored in
 * the shared preferences file; without a login they go out as 0 and an empty token. The stored
 * birthday changes only after the server answers with code 0.
 */
package com.dalmelia.learn.loginmodule;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.BaseResult;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.UploadTask;
import com.dalmelia.learn.loginmodule.utils.photo.TimePickerUtils;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 用户中心：显示登录的手机号，选择生日并保存到服务器，上传头像（输入图片文件路径）
 */
public class UserCenterActivity extends MyBaseActivity {

    private SharedPreferences mPref;
    private TextView mBirthday;
    private ImageView mAvatar;
    private EditText mAvatarPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_user_center);
        mPref = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        ((TextView) findViewById(R.id.head_tv)).setText(R.string.lm_user_centre);
        ((TextView) findViewById(R.id.tv_mobile)).setText(mPref.getString("mobile", ""));
        mBirthday = (TextView) findViewById(R.id.tv_birthday);
        // Empty when no birthday was stored, e.g. before any login.
        mBirthday.setText(mPref.getString("birthday", ""));
        mAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mAvatarPath = (EditText) findViewById(R.id.et_avatar_path);

        // The picker is bound to the birthday view and calls saveBirthday once a date is chosen.
        TimePickerUtils.initTimePicker(this, mBirthday, new TimePickerUtils.CheckSubmitClickable() {
            @Override
            public void timePickerSelect() {
                saveBirthday();
            }
        });
        findViewById(R.id.head_iv_back).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
        mBirthday.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The picker opens on the date currently shown, so reopening starts from the last
                // value.
                TimePickerUtils.setDefaultTime(mBirthday.getText().toString());
                TimePickerUtils.showPickView();
            }
        });
        findViewById(R.id.btn_upload_avatar).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                uploadAvatar(getEditTextData(mAvatarPath));
            }
        });
    }

    private void saveBirthday() {
        // Taken from the text view at the moment the picker reports a selection.
        final String birthday = mBirthday.getText().toString();
        HashMap<String, String> map = new HashMap<>();
        // 0 and an empty token when no login has stored them.
        map.put("user_id", String.valueOf(mPref.getInt("user_id", 0)));
        map.put("token", mPref.getString("token", ""));
        map.put("birthday", birthday);
        MyOkHttpUtils.getInstance().postByQueue(this, "https://api.shop.example:81/v1/user.birthday", map, BaseResult.class, new MyOkHttpUtils.GetTextCallback<BaseResult>() {
            @Override
            public void getText(BaseResult result) {
                // The local copy changes only on success; the server's message is shown either
                // way.
                if (result.getCode() == 0) {
                    mPref.edit().putString("birthday", birthday).commit();
                }
                ServerReturnMessageHelper.showServerMessage(UserCenterActivity.this, result.getCode(), result.getMsg());
            }

            @Override
            public void fail() {
                // A network failure leaves the stored birthday unchanged.
                Toast.makeText(UserCenterActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadAvatar(final String path) {
        // Task parameters in order: user id, endpoint, file path, device model as device_id,
        // token; the callback receives UploadTask's single result string.
        new UploadTask(this, new UploadTask.OnUploadTaskCompleteListener() {
            @Override
            public void onComplete(String result) {
                BaseResult reply;
                try {
                    // Parsing decides whether the string was a server reply or error text.
                    reply = new Gson().fromJson(result, BaseResult.class);
                } catch (Exception e) {
                    // UploadTask 出错时返回的是错误描述，不是 JSON
                    reply = null;
                }
                // Anything that did not parse, such as an error description, is reported as a
                // network problem.
                if (reply == null) {
                    Toast.makeText(UserCenterActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (reply.getCode() == 0) {
                    // Shows the file just uploaded; decodeFile returns null for an unreadable
                    // path, which clears the image.
                    mAvatar.setImageBitmap(BitmapFactory.decodeFile(path));
                }
                ServerReturnMessageHelper.showServerMessage(UserCenterActivity.this, reply.getCode(), reply.getMsg());
            }
        }).execute(mPref.getInt("user_id", 0), "https://api.shop.example:81/v1/user.avatar", path,
                Build.MODEL /* device_id */, mPref.getString("token", ""));
    }
}
