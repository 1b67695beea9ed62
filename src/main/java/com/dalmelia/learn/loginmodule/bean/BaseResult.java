/*
 * Parent of every reply bean here; a reply without code leaves 0, which callers read as success.
 */
package com.dalmelia.learn.loginmodule.bean;

/**
 * 服务器返回的公共部分：code 0 表示成功，msg 为提示信息
 */
public class BaseResult {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
