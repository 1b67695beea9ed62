package com.dalmelia.learn.loginmodule.bean;

/**
 * user.modifypassword_v 的返回
 */
public class Modifypassword extends BaseResult {
}
