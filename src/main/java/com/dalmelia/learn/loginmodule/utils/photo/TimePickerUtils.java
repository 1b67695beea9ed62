/*
 * Keeps one shared date picker, built by initTimePicker, for choosing a day from 1900-01-01 up to
 * today and writing it into a TextView as yyyy-MM-dd. initTimePicker must run before showPickView
 * or setDefaultTime, because both use the stored picker. setDefaultTime preselects either the
 * current date or a saved year-month-day value that passes range checks. Each selection also
 * notifies the stored CheckSubmitClickable, and hintKeyBoard hides the soft keyboard for an
 * activity.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerUtils {

    /**
     * Static, so every initTimePicker call replaces the picker and listener used by all callers.
     */
    private static TimePickerView mPickerView;
    private static CheckSubmitClickable checkSubmitClickable;

    /**
     * 初始化日期选择器，选中后写入editText
     */
    public static void initTimePicker(Activity mContext, final TextView editText, CheckSubmitClickable clickable) {
        initInterface(clickable);
        Calendar startDate = Calendar.getInstance();
        startDate.set(1900, 0, 1);
        Calendar endDate = Calendar.getInstance();
        // Only year, month and day are set, so the end date keeps the current time of day.
        endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE));
        TimePickerView.OnTimeSelectListener listener = new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                editText.setText(getTime(date));
                // Calls the static listener, so passing a null clickable to initTimePicker makes
                // each selection throw NullPointerException.
                checkSubmitClickable.timePickerSelect();
            }
        };
        mPickerView = new TimePickerView.Builder(mContext, listener)
                .setType(new boolean[]{true, true, true, false, false, false})
                .isCyclic(true)
                .setContentSize(18)
                .setRangDate(startDate, endDate)
                .isCyclic(false)
                .build();

    }

    private static void initInterface(CheckSubmitClickable clickAble) {
        checkSubmitClickable = clickAble;
    }


    private static String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    public static void showPickView() {
        mPickerView.show();
    }

    public static void setDefaultTime(String birthTimeFromKOP) {
        Calendar selectedDate = Calendar.getInstance();
        // A null argument throws NullPointerException here; only the empty string selects today.
        if (birthTimeFromKOP.isEmpty()) {
            //不设置的话，默认是系统时间
            mPickerView.setDate(selectedDate);
        } else {
            setSavedBirthdayTime(birthTimeFromKOP);
        }
    }

    /**
     * 隐藏键盘
     */
    public static void hintKeyBoard(Activity activity) {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && activity.getCurrentFocus() != null) {
            //拿到view的token 不为空
            if (activity.getCurrentFocus().getWindowToken() != null) {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private static void setSavedBirthdayTime(String strFormKOP) {
        String splitTimeStr = "-";
        // Expects at least three dash-separated numeric parts; fewer parts throw
        // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
        String  [] savedBirthTime = strFormKOP.split(splitTimeStr);

        int year = Integer.parseInt(savedBirthTime[0]);
        int month = Integer.parseInt(savedBirthTime[1]);
        int day = Integer.parseInt(savedBirthTime[2]);
        Calendar calendar = Calendar.getInstance();
        // For example "1990-05-07" becomes "19900507" for the yyyyMMdd parse.
        String savedTime = savedBirthTime[0]+savedBirthTime[1]+savedBirthTime[2];
        String saved19000101="19000101";
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
        long timeStamp =0;
        long saveTime19000101 = 0;

        try {
            Date tt =dataFormat.parse(savedTime);
            timeStamp =   tt.getTime();
            Date tt19000101 = dataFormat.parse(saved19000101);
            // One millisecond is subtracted so that 1900-01-01 itself passes the strict
            // greater-than check below.
            saveTime19000101 =tt19000101.getTime()-1;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A timestamp of zero is treated as a failed parse; that, a date not before now, or one
        // before 1900 leaves the calendar at the current time.
        if(timeStamp!= 0 && timeStamp< Calendar.getInstance().getTimeInMillis() && saveTime19000101 !=0 && timeStamp >saveTime19000101){
            // Calendar months start at 0, so a saved month of 05 is set as 4.
            calendar.set(year, month-1, day);
        }
        //不设置的话，默认是系统时间
        mPickerView.setDate(calendar);
    }


    public interface CheckSubmitClickable {
        void timePickerSelect();
    }
}
