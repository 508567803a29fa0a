/*
 * An immutable carrier for one mobile-account attempt. The constructor stores the four strings
 * unchecked, and each field has only a getter.
 */
package com.caltanix.sdk.account.bean;

/**
 * 手机号账号的注册、绑定、重置密码数据
 */
public class MobileLoginBean {
    private final String mobile;// 手机号
    private final String csc;// 国家区号，如 "82"
    private final String password;// 密码
    private final String smsCode;// 短信验证码（sendSmsCode 发出）

    /**
     * Null or empty values pass through unchanged, so callers must validate input before building
     * one.
     */
    public MobileLoginBean(String mobile, String csc, String password, String smsCode) {
        this.mobile = mobile;
        this.csc = csc;
        this.password = password;
        this.smsCode = smsCode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCsc() {
        return csc;
    }

    public String getPassword() {
        return password;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
