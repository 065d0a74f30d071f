package cn.com.chinatelecom.account.lib.app.crypto;

public class PhoneIdUtils {

    /**
     * A stable id for a phone number, fit for a preference key.
     */
    public static String getPhoneId(String phone) {
        // null gives ""; otherwise 32 lower-case hex characters.
        return phone == null ? "" : CipherUtils.md5Hex(phone);
    }
}
