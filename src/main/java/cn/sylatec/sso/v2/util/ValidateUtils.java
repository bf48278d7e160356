package cn.sylatec.sso.v2.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Input rules of the sign-in screens: mainland mobile numbers (11 digits starting with 1), SMS codes
 * (4 to 6 digits), passwords (6 to 20 characters, no spaces), e-mail addresses, and account names
 * (an e-mail, a phone number, or 2 to 32 letters, digits, underscores and Chinese characters).
 */
public class ValidateUtils {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern CODE = Pattern.compile("^\\d{4,6}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern NAME = Pattern.compile("^[\\w\\u4e00-\\u9fa5]{2,32}$");

    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && PHONE.matcher(phone).matches();
    }

    public static boolean isValidPhoneCode(String code) {
        return !TextUtils.isEmpty(code) && CODE.matcher(code).matches();
    }

    public static boolean isValidCode(String code) {
        return isValidPhoneCode(code);
    }

    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password) && PASSWORD.matcher(password).matches();
    }

    public static boolean isPassword(String password) {
        return isValidPassword(password);
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email).matches();
    }

    public static boolean isAccount(String account) {
        return isEmail(account) || isValidPhone(account)
                || (!TextUtils.isEmpty(account) && NAME.matcher(account).matches());
    }
}
