/*
 * Login reply whose nested data carries the user's id, token, mobile and birthday.
 */
package com.dalmelia.learn.loginmodule.bean;

/**
 * user.login 的返回，data 为登录的用户
 */
public class UserLogin extends BaseResult {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Field names match the reply's JSON keys, which LoginActivity stores under the same
         * names.
         */
        public int user_id;
        public String token;
        public String mobile;
        public String birthday;
    }
}
