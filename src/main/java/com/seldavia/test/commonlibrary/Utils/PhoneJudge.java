package com.seldavia.test.commonlibrary.Utils;

import java.util.regex.Pattern;

/**
 * Mobile number check: 11 digits, starting with 1 and a second digit from 3 to 9.
 */
public class PhoneJudge {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobileNO(String number) {
        return number != null && MOBILE.matcher(number).matches();
    }
}
