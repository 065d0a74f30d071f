/*
 * Keeps several JSON values encrypted in the cn21_push_prefernce_multi_process preference:
 * register info, the bound mobile, the vendor token and one open-ID binding per app account. Each
 * save encrypts the JSON with CryptoUtil, passing the paired DECRYPT_ constant as the key
 * argument, and writes it under the matching KEY_ name; each get reads that name and decrypts the
 * value. Saves skip null or empty JSON, so they do not erase a stored value; removal goes through
 * removeKeyValue instead. Getters return null when the value is absent, and every method logs and
 * swallows its exceptions.
 */
package com.cn21.push.store;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.push.util.CryptoUtil;
import com.cn21.push.util.Logger;
import com.cn21.push.util.PreferenceStore;

public class PushInfoStore {
    private final String tag = getClass().getSimpleName();

    private PreferenceStore preferences;
    private Context context;

    /**
     * KEY_ constants name the stored entries, and each DECRYPT_ constant is only passed to
     * CryptoUtil for its paired entry. Changing either one breaks reading values that are already
     * stored.
     */
    private final String KEY_REGISTER_INFO_JSON = "KEY_REGISTER_INFO_JSON";
    private final String DECRYPT_KEY_REGISTER_INFO_JSON = "DECRYPT_KEY_REGISTER_INFO_JSON";
    private final String KEY_BIND_MOBILE_INFO_JSON = "KEY_BIND_MOBILE_INFO_JSON";
    private final String DECRYPT_KEY_BIND_MOBILE_INFO_JSON = "DECRYPT_KEY_BIND_MOBILE_INFO_JSON";
    private final String KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON = "KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON";
    private final String DECRYPT_KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON = "DECRYPT_KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON";

    private final String KEY_VENDOR_TOKEN_INFO_JSON = "KEY_VENDOR_TOKEN_INFO_JSON";
    private final String DECRYPT_KEY_VENDOR_TOKEN_INFO_JSON = "DECRYPT_KEY_VENDOR_TOKEN_INFO_JSON";
    
    /**
     * The preference name must stay the same for values that are already stored to be found.
     */
    public PushInfoStore(Context context) {
        preferences = new PreferenceStore(context,
                "cn21_push_prefernce_multi_process");
        this.context = context;
    }

    /** 更新或者保存 */
    public synchronized void saveRegisterInfo(String json) {
        try {
            // Null or empty input writes nothing and leaves any earlier value in place.
            if (!TextUtils.isEmpty(json)) {
                String enCrySrc = CryptoUtil.encrypt(json, DECRYPT_KEY_REGISTER_INFO_JSON);
                preferences.putString(KEY_REGISTER_INFO_JSON, enCrySrc);
                preferences = null;
            }
        } catch (Exception e) {
            Logger.logException(tag, "saveRegisterInfo", e);
        }
    }

    public synchronized String getRegisterInfo() {
        String deCrySrcJsonStr = null;
        try {
            // A missing key reads as "" and returns null without calling decrypt. A decrypt error
            // is logged and also leaves the result null.
            String enCrySrcJsonStr = preferences.getString(KEY_REGISTER_INFO_JSON, "");
            if (!TextUtils.isEmpty(enCrySrcJsonStr)) {
                deCrySrcJsonStr = CryptoUtil.decrypt(enCrySrcJsonStr, DECRYPT_KEY_REGISTER_INFO_JSON);
            }
            preferences = null;
        } catch (Exception e) {
            Logger.logException(tag, "getRegisterInfo", e);
        }

        return deCrySrcJsonStr;
    }

    /** 更新或者保存 */
    public synchronized void saveBindMobileInfo(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                String enCrySrc = CryptoUtil.encrypt(json, DECRYPT_KEY_BIND_MOBILE_INFO_JSON);
                preferences.putString(KEY_BIND_MOBILE_INFO_JSON, enCrySrc);
                preferences = null;
            }
        } catch (Exception e) {
            Logger.logException(tag, "saveBindMobileInfo", e);
        }
    }

    public synchronized String getBindMobileInfo() {
        String deCrySrcJsonStr = null;
        try {
            String enCrySrcJsonStr = preferences.getString(KEY_BIND_MOBILE_INFO_JSON, "");
            if (!TextUtils.isEmpty(enCrySrcJsonStr)) {
                deCrySrcJsonStr = CryptoUtil.decrypt(enCrySrcJsonStr, DECRYPT_KEY_BIND_MOBILE_INFO_JSON);
            }
            preferences = null;
        } catch (Exception e) {
            Logger.logException(tag, "getBindMobileInfo", e);
        }

        return deCrySrcJsonStr;
    }

    public synchronized void saveBindAppAccountOpenIdInfo(String appAccount,
            String deCrySrcJsonStr) {
        try {
            if (!TextUtils.isEmpty(deCrySrcJsonStr)) {
                String enCrySrc = CryptoUtil.encrypt(deCrySrcJsonStr,
                        DECRYPT_KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON);
                // The key is the base name plus appAccount, so each account has its own entry. A
                // null appAccount is concatenated as the text "null".
                preferences
                        .putString(KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON + appAccount, enCrySrc);
                preferences = null;
            }
        } catch (Exception e) {
            Logger.logException(tag, "saveBindAppAccountOpenIdInfo", e);
        }
    }

    public synchronized String getBindAppAccountOpenIdInfo(String appAccount) {
        String deCrySrcJsonStr = null;
        try {
            // The key must be built exactly as in saveBindAppAccountOpenIdInfo, or a saved binding
            // will not be found.
            String enCrySrcJsonStr = preferences.getString(KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON
                    + appAccount, "");
            if (!TextUtils.isEmpty(enCrySrcJsonStr)) {
                deCrySrcJsonStr = CryptoUtil.decrypt(enCrySrcJsonStr,
                        DECRYPT_KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON);
            }
            preferences = null;
        } catch (Exception e) {
            Logger.logException(tag, "getBindAppAccountOpenIdInfo", e);
        }

        return deCrySrcJsonStr;
    }

    public synchronized void removeBindAppAccountOpenIdInfo(String appAccount) {
        // Uses the same per-account key as save and get, and the removal itself is done by
        // removeKeyValue.
        removeKeyValue(KEY_BIND_APP_ACCOUNT_OPEN_ID_INFO_JSON + appAccount);
    }

    /** 保存vendor token */
    public synchronized void saveVendorTokenInfo(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                // The vendor token uses its own DECRYPT_ constant, so its stored value cannot be
                // decrypted as any other entry.
                String enCrySrc = CryptoUtil.encrypt(json, DECRYPT_KEY_VENDOR_TOKEN_INFO_JSON);
                preferences.putString(KEY_VENDOR_TOKEN_INFO_JSON, enCrySrc);
                preferences = null;
            }
        } catch (Exception e) {
            Logger.logException(tag, "saveBindMobileInfo", e);
        }
    }

    public synchronized String getVendorTokenInfo() {
        String deCrySrcJsonStr = null;
        try {
            String enCrySrcJsonStr = preferences.getString(KEY_VENDOR_TOKEN_INFO_JSON, "");
            if (!TextUtils.isEmpty(enCrySrcJsonStr)) {
                deCrySrcJsonStr = CryptoUtil.decrypt(enCrySrcJsonStr, DECRYPT_KEY_VENDOR_TOKEN_INFO_JSON);
            }
            preferences = null;
        } catch (Exception e) {
            Logger.logException(tag, "getBindMobileInfo", e);
        }

        return deCrySrcJsonStr;
    }

    /**
     * Removes a stored entry by its full key name, logging failures instead of throwing them.
     */
    public void removeKeyValue(String key) {
        try {
            preferences.remove(key);
            preferences = null;
        } catch (Exception e) {
            Logger.logException(tag, "removeKeyValue", e);
        }
    }


}
