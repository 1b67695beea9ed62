package com.dalmelia.learn.loginmodule.bean;

/**
 * user.mobileverify 的返回
 */
public class Emailverify extends BaseResult {
}
