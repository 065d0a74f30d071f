/*
 * Hashes and verifies files and walks folders: an MD5 hex digest, an RSA signature check, and a
 * recursive file listing. Both readers stream the file in 8 KB blocks and close it in a finally
 * block. Failures come back as null or false rather than as exceptions.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.util.Base64;

import cn.com.chinatelecom.account.lib.app.crypto.RsaUtils;
import cn.com.chinatelecom.account.lib.base.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;

class FileUtils {

    /**
     * Lower-case hex MD5 of the file, null when it can't be read.
     */
    static String computeMd5(File file) {
        try {
            return toHex(digest(file, MessageDigest.getInstance("MD5")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks a Base64 SHA256withRSA signature of the file against the SDK's public key.
     */
    static boolean verifySignature(String path, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            // The public key is parsed from the text Helper.gtpubKy returns; a parse failure ends
            // in false.
            verifier.initVerify(RsaUtils.parsePublicKey(Helper.gtpubKy()));
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    verifier.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // verify returns false for a mismatched signature; malformed Base64 throws and is
            // reported as false too.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds every file under dir, in all subfolders, to acc.
     */
    static List<File> listFiles(File dir, List<File> acc) {
        // listFiles returns null for a plain file or an unreadable folder, so nothing is added in
        // that case.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // The nested result is not needed, because files are collected straight into
                    // acc.
                    listFiles(file, acc);
                } else {
                    acc.add(file);
                }
            }
        }
        return acc;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x with the mask writes each byte as two lower-case digits, e.g. -1 as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] digest(File file, MessageDigest md) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // Called once the whole file is fed in; digest also resets md.
        return md.digest();
    }
}
