/*
 * An immutable value that the constructor fills once and that only getters expose.
 */
package com.caltanix.sdk.account.bean;

/**
 * 账号服务器支持的国家区号
 */
public class CountryCallingCodeBean {
    private final String country;// 国家代码，如 "KR"
    private final String callingCode;// 区号，如 "82"
    private final String name;// 国家名

    /**
     * Stores the values as given, with no null or format checks.
     */
    public CountryCallingCodeBean(String country, String callingCode, String name) {
        this.country = country;
        this.callingCode = callingCode;
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public String getCallingCode() {
        return callingCode;
    }

    public String getName() {
        return name;
    }
}
