/*
 * Password-reset screen where the user enters a phone number, a verification code and a new
 * password. One TextWatcher on all three fields rechecks the form after every edit. A valid phone
 * number turns the get-code link black and sets mCanGetVerifyCode, and the submit button is
 * enabled only while no field is empty. Tapping the link starts the base class's 60-second
 * countdown and posts a verification request; a nonzero server code or a failed request cancels
 * the countdown. Submit checks the phone and password formats, shows a loading dialog and posts
 * the reset request, and the activity finishes on code 0.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Modifypassword;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;

import java.util.HashMap;

public class ForgetPasswordActivity extends MyBaseActivity {

	/**
	 * Created just before the reset request and closed in both of its callbacks.
	 */
	private Dialog mForgetDialog;

	private TextView mTitle;

	private ImageView mBack;

	private ImageView mPwdShowHide;

	private EditText mPhoneNum;

	private EditText mVerifyCode;

	private TextView mGetVerifyCode;

	private EditText mNewPwd;

	private Button mSubmit;

	/**
	 * Opens the same "prefone.txt" file that MyBaseActivity reads the orientation from.
	 */
	private SharedPreferences mPref;

	//是否可以获取验证码
	private boolean mCanGetVerifyCode=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lm_activity_forget_password);
		// Must follow setContentView, because initView looks up views in the inflated layout.
		initView();
	}

	private void initView() {
		mPref = getSharedPreferences("prefone.txt", MODE_PRIVATE);// 文件不存在创建
		mBack = (ImageView) findViewById(R.id.head_iv_back);
		mTitle = (TextView) findViewById(R.id.head_tv);
		mTitle.setText(R.string.lm_forgot_password);
		mPhoneNum = (EditText) findViewById(R.id.et_phone_number);
		mVerifyCode = (EditText) findViewById(R.id.et_verify_code);
		mGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
		mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		mPwdShowHide = (ImageView) this.findViewById(R.id.iv_pwd_showhide);
		mSubmit = (Button) this.findViewById(R.id.btn_submit);

		// Sharing one watcher means an edit in any field re-evaluates the whole form, not just
		// that field.
		mPhoneNum.addTextChangedListener(textWatcher);
		mVerifyCode.addTextChangedListener(textWatcher);
		mNewPwd.addTextChangedListener(textWatcher);
		viewClickListener();
	}

	//处理最开始listener返回的数据
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reads all three fields directly, because the Editable passed in is only the field
			// that changed.
			String phoneNum = mPhoneNum.getText().toString();
			String verifyCode = mVerifyCode.getText().toString();
			String newPwd = mNewPwd.getText().toString();

			//这里是判断是否是正确的手机号
			if (testPhoneNumber(phoneNum)) {
				// The colour is only a visual cue; the click handler checks mCanGetVerifyCode, so
				// the flag is what actually blocks a request.
				mGetVerifyCode.setTextColor(Color.BLACK);
				mCanGetVerifyCode=true ;
			} else {
				mGetVerifyCode.setTextColor(Color.GRAY);
				mCanGetVerifyCode=false;
			}

			// Checks only for emptiness, so "abc" in the phone field still enables submit; formats
			// are checked when submit is pressed.
			testBtnsSatethree(phoneNum, verifyCode,newPwd, mSubmit);
		}
	};

	/**
	 * Reset to 0 by message 1 on the handler below.
	 */
	private int mToastTag = 0;

	private void viewClickListener() {

		mBack.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				finish();
			}
		});
		
		mSubmit.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				// The phone number is checked first, then the password; an invalid phone shows the
				// phone error and never checks the password. The verification code is only
				// required to be non-empty.
				if(testPhoneNumber(getEditTextData(mPhoneNum)))  {
					if (testPassward(getEditTextData(mNewPwd))) {
						//开始请求网络
						mForgetDialog = LoadingDialogUtils.createLoadingDialog(ForgetPasswordActivity.this);
						/*发生调用接口到服务器等操作*/
						backPasswordFromInternet();
					}else{
						Toast.makeText(ForgetPasswordActivity.this,getResources().getString(R.string.lm_constant_error_password_number), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ForgetPasswordActivity.this,getResources().getString(R.string.lm_constant_error_photo_number), Toast.LENGTH_SHORT).show();
				}

			}
		});

		mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				// Passing 0 skips the base class's one-time forced state, so this is a plain
				// toggle.
				setEdittextShowHide(mNewPwd, mPwdShowHide, 0);
			}
		});

		mGetVerifyCode.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				// The countdown starts before the request is sent, so the link is disabled at
				// once; the callbacks below cancel it when the request does not succeed.
				if(mCanGetVerifyCode) {
					myCountsTimeDown(mGetVerifyCode);
					getVerifyCode();
				}
			}
			/**
			 * 点击了获取验证码后 发送验证码
			 * */
			private void getVerifyCode() {
				// The request carries the phone number, the fixed type "repwd" and the device
				// type.
				HashMap<String, String> map = new HashMap<>();
				map.put("mobile", getEditTextData(mPhoneNum));
				map.put("type", "repwd");
				map.put("device_type", "android");
				MyOkHttpUtils.getInstance().postByQueue(ForgetPasswordActivity.this, "https://api.shop.example:81/v1/user.mobileverify", map, Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {
					@Override
					public void getText(Emailverify result) {
						int code=result.getCode();
						// A nonzero code means the server refused; cancelling the countdown lets
						// the user retry immediately. Both branches show the server's message for
						// the code.
						if (code != 0) {
							myCountSTimeCancle(mGetVerifyCode);
							ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this, result.getCode(), result.getMsg());
						} else {
							ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this, result.getCode(), result.getMsg());
						}
					}

					@Override
					public void fail() {
						// On a failed request, the countdown is also cancelled so the link becomes
						// usable again.
						myCountSTimeCancle(mGetVerifyCode);
						Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * 密码找回
	 */
	private void backPasswordFromInternet() {
		// Sends the phone number, the new password and the entered verification code together in
		// one request.
		HashMap<String, String> map = new HashMap<>();
		map.put("mobile", getEditTextData(mPhoneNum));
		map.put("pwd", getEditTextData(mNewPwd));
		map.put("verify_code", getEditTextData(mVerifyCode));

		MyOkHttpUtils.getInstance().postByQueue(ForgetPasswordActivity.this, "https://api.shop.example:81/v1/user.modifypassword_v", map, Modifypassword.class, new MyOkHttpUtils.GetTextCallback<Modifypassword>() {
			@Override
			public void getText(Modifypassword result) {
				// The dialog is closed before the result is inspected, so it is dismissed in every
				// outcome.
				LoadingDialogUtils.closeDialog(mForgetDialog);
				int code=result.getCode();
				// On a nonzero code the screen stays open for correction; on code 0 the message is
				// shown and the activity finishes.
				if(code != 0){
					ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this,result.getCode(),result.getMsg());
				}else{
					ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this,result.getCode(),result.getMsg());
					finish();
				}
			}

			@Override
			public void fail() {
				LoadingDialogUtils.closeDialog(mForgetDialog);
				Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
			}
		});

	}

    /**
     * Message 1 resets mToastTag; message 2 cancels the countdown and shows the same network toast
     * as the fail callbacks.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mToastTag = 0;
				break;
			case 2: // 设置未连接网络的标志
				myCountSTimeCancle(mGetVerifyCode);
				Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending what=1 messages are removed before the handler reference is dropped.
		if (handler != null) {
			handler.removeMessages(1);
			handler = null;
		}
	}
}
