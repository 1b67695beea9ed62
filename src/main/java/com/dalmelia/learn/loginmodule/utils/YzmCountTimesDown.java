/*
 * Counts down the delay before a verification code can be resent, keeping the TextView unclickable
 * and showing the remaining seconds, then restores the original prompt and makes it clickable
 * again when time runs out.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;

/**
 * 验证码时间倒计时
 */

public class YzmCountTimesDown extends CountDownTimer {

    private TextView mTextView;
    private Context context;

    //CountDownTimer类是倒计时类
    //count:需要倒计时的时间  countDownInterval：倒计时递减的时间间隔单位
    public YzmCountTimesDown(TextView textView, long count, long countDownInterval, Context context) {
        super(count, countDownInterval);
        mTextView = textView;
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        String reset_send = context.getResources().getString(R.string.lm_reset_send);
        //倒计时一直运行
        mTextView.setText(String.format("%02d", millisUntilFinished / 1000) + reset_send);
        //设置前半段提示色和倒计时文字颜色不同
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());//获取TextView上的字符
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);//需要修改的颜色
        // Only characters 0 and 1 turn red, which covers the whole number while fewer than 100
        // seconds remain.
        spannableString.setSpan(foregroundColorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); //需要修改的字体下标
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        // Setting plain resource text replaces the spanned countdown, so no red span remains.
        mTextView.setText(R.string.lm_reset_get_verification_code);
        mTextView.setClickable(true);
    }
}
