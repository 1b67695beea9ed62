/*
 * Validates form input with stateless regular-expression checks, each independent of the others.
 */
package com.dalmelia.learn.loginmodule.utils;

/**
 * 输入检查。规则：
 * 手机号 11 位数字，以 1 开头；英文版手机号 6 到 15 位数字；
 * 密码 6 到 16 位字母或数字；邮箱 名称@域名，名称为字母、数字、. _ % + -，域名至少两段，末段 2 位以上字母。
 */
public class MatchEditText {

    public boolean checkMobile(String mobile) {
        // String.matches needs the whole string to match, so "13800138000" passes but "13800138000
        // " fails; null throws NullPointerException.
        return mobile.matches("1\\d{10}");
    }

    public boolean checkMobile_En(String mobile) {
        return mobile.matches("\\d{6,15}");
    }

    public boolean checkPassword(String password) {
        return password.matches("[A-Za-z0-9]{6,16}");
    }

    public boolean checkEmail(String email) {
        return email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }
}
