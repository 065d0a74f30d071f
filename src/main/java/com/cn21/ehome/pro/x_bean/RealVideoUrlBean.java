/*
 * Carries a live video response with code, message, media type and an encrypted URL, which it
 * decrypts on request.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;

import com.cn21.ehome.pro.x_utils.cipher.CipherUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class RealVideoUrlBean implements Serializable {

    private String mediaType;
    private int code;
    private String msg;
    private String rtspUrl;
    private String url;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Decrypts on each call with CipherUtils using UTF-8 and a fixed key; any exception is printed
     * and the empty string is returned, so callers test for empty rather than null.
     */
    public String getDecryptedUrl(){
        String decryptedUrl = "";

        try {
            decryptedUrl = CipherUtils.decrypt(url, "UTF-8",
                    "YOUR_APP_SECRET");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return decryptedUrl;
    }
}
