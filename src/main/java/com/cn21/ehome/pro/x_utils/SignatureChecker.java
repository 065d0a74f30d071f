/*
 * Compares the SHA-1 of the app's own signing certificate with an expected fingerprint, and
 * returns false when the expectation is missing, no certificate is found or any exception is
 * thrown.
 */
package com.cn21.ehome.pro.x_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * 签名校验: 应用签名证书的SHA-1与期望值比较(忽略大小写和冒号)
 */
public class SignatureChecker {
    private final Context context;
    private final String expectedSha1;

    public SignatureChecker(Context context, String expectedSha1) {
        this.context = context;
        this.expectedSha1 = expectedSha1;
    }

    public boolean isSignatureValid() {
        if (expectedSha1 == null || expectedSha1.isEmpty()) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            // Only the first signature is hashed, and each of the 20 digest bytes becomes two
            // upper-case hex digits, giving 40 characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder actual = new StringBuilder();
            for (byte b : digest) {
                actual.append(String.format("%02X", b));
            }
            // The expectation is brought to the same form, with colons dropped and letters
            // upper-cased, so "ab:cd:…" and "ABCD…" both match the same digest.
            return actual.toString().equals(expectedSha1.replace(":", "").toUpperCase());
        } catch (Exception e) {
            return false;
        }
    }
}
