package com.lorverex.billsapp.models;

/**
 * The signed-in user as the account screens show it: the verified mobile number (null when none).
 */
public class UserInfo {
    private final String mobile;

    public UserInfo(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }
}
