/*
 * Manages a locally cached resource bundle kept under the app's files directory in three variants,
 * selected by the type string "0", "1" or "2". It builds the zip path and the unpacked-directory
 * path, creates an empty zip target, and checks a zip or an unpacked directory against digests
 * that are RSA-decrypted with a public key parsed from Helper.gtpubKy. Directory checking chains
 * decryptManifestValues, hashDirectory and isSameHashes, so manifest keys must match the relative
 * paths that hashDirectory produces. Cache expiry, the assets verify state and the per-type
 * resource info JSON are read from PrefsStore. Most methods catch exceptions, print them and
 * return "", null, false or a partial map instead of throwing.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.RsaUtils;
import cn.com.chinatelecom.account.lib.base.utils.Helper;
import cn.com.chinatelecom.account.lib.core.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceCacheUtils {

    private static final String TAG = ResourceCacheUtils.class.getSimpleName();

    /**
     * Expired when either stored value is missing (0), or when visit time plus interval lies
     * before now. Both are compared with System.currentTimeMillis, so they are milliseconds; for
     * example, visit 1000 and interval 500 count as expired once the clock passes 1500.
     */
    public static boolean isCacheExpired(Context context) {
        long visitTime = PrefsStore.getLong(context, "key_u_visit_time_350", 0L);
        long interval = PrefsStore.getLong(context, "key_u_interval_350", 0L);
        long now = System.currentTimeMillis();
        return visitTime == 0 || interval == 0 || (visitTime + interval) < now;
    }

    /**
     * Returns a new empty file named "<strVersion>.zip" in getZipDir's folder for type. It returns
     * null when context is null, strVersion is empty, type is not "0", "1" or "2", or any file
     * step throws. An existing file of that name is deleted first, so the caller always starts
     * from zero length.
     */
    public static File createZipFile(Context context, String strVersion, String type) {
        File resultFile = null;
        try {
            if (context == null || TextUtils.isEmpty(strVersion)) {
                return resultFile;
            }
            String fileName = strVersion + ".zip";
            String strZipDir = getZipDir(context, type);
            if (TextUtils.isEmpty(strZipDir)) {
                return resultFile;
            }
            File zipDir = new File(strZipDir);
            if (!zipDir.exists()) {
                // The mkdirs result is not checked; if the folder still does not exist,
                // createNewFile throws and the method returns null.
                zipDir.mkdirs();
            }
            File zipFile = new File(zipDir, fileName);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            zipFile.createNewFile();
            resultFile = zipFile;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return resultFile;
    }

    /**
     * Any type other than "0", "1" or "2", including null, yields "", which createZipFile treats
     * as "no directory". Context must be non-null for the three known types.
     */
    public static String getZipDir(Context context, String type) {
        String strZipDir = "";
        if ("0".equals(type)) {
            strZipDir = context.getFilesDir() + "/eAccount/zip/";
        } else if ("1".equals(type)) {
            strZipDir = context.getFilesDir() + "/eAccount/zip_f/";
        } else if ("2".equals(type)) {
            strZipDir = context.getFilesDir() + "/eAccount/zip_fa/";
        }
        return strZipDir;
    }

    /**
     * realKey is a JSON object mapping relative file paths to RSA-encrypted MD5 strings. The
     * result is true only when the decrypted map equals the hashes of the files found under
     * dirPath. Malformed JSON or any thrown exception gives false.
     */
    public static boolean verifyManifest(String realKey, String dirPath) {
        boolean verify = false;
        try {
            JSONObject jsonObject = new JSONObject(realKey);
            RSAPublicKey myPubKey = loadPublicKey();
            Map<String, String> realKeyMap = decryptManifestValues(jsonObject, myPubKey);
            Map<String, String> assetsKeyMap = hashDirectory(dirPath);
            verify = isSameHashes(realKeyMap, assetsKeyMap);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return verify;
    }


    /**
     * fileKey is decrypted with the public key and compared with the MD5 computed for mZipFile. A
     * mismatch, or any exception while decrypting or hashing, gives false.
     */
    public static Boolean verifyFileDigest(String fileKey, File mZipFile) {
        try {
            RSAPublicKey myPubKey = loadPublicKey();
            String zipKey = RsaUtils.decrypt(fileKey, myPubKey);
            String myKey = FileUtils.computeMd5(mZipFile);
            if (myKey.equals(zipKey)) {
                return true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    public static Boolean verifyFileSignature(File mZipFile, String signatureStr) {

        // The whole decision is FileUtils.verifySignature on the zip's absolute path; mZipFile
        // must be non-null.
        Boolean signatureFlag = FileUtils.verifySignature(mZipFile.getAbsolutePath(), signatureStr);
        if (signatureFlag) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors getZipDir's three types, but uses the h5 folders and appends the version and a
     * slash. For example, type "1" with version "12" gives "<filesDir>/eAccount/h5_f/12/". It
     * returns "" for a null context, an empty version or an unknown type.
     */
    public static String getH5Dir(Context context, String strVersion, String type) {
        try {
            if (context == null || TextUtils.isEmpty(strVersion)) {
                return "";
            }

            if ("0".equals(type)) {
                return context.getFilesDir().getPath() + "/eAccount/h5/" + strVersion + "/";
            } else if ("1".equals(type)) {
                return context.getFilesDir().getPath() + "/eAccount/h5_f/" + strVersion + "/";
            } else if ("2".equals(type)) {
                return context.getFilesDir().getPath() + "/eAccount/h5_fa/" + strVersion + "/";
            } else {
                return "";
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "";
        }
    }


    /**
     * 计算指定目录中文件的md5值
     *
     * @param dir 需要计算哈希值的目录
     * @return 返回所有签名
     */
    public static Map<String, String> hashDirectory(String dir) {
        // Each key is the file's path with the leading dir text cut off, so dir "/a/h5/" and file
        // "/a/h5/js/x.js" give key "js/x.js". Whether dir ends with a slash therefore decides
        // whether keys start with "/". On an exception, the entries hashed so far are returned.
        Map<String, String> filesHashesMap = new HashMap<>();
        try {
            List<File> allFiles = new ArrayList<>();
            allFiles = FileUtils.listFiles(new File(dir), allFiles);
            for (int i = 0; i < allFiles.size(); i++) {
                String absolutePath = allFiles.get(i).toString();
                // The substring assumes each listed path begins with exactly the text of dir.
                absolutePath = absolutePath.substring(dir.length(), absolutePath.length());
                String md5 = FileUtils.computeMd5(new File(allFiles.get(i).toString()));
                filesHashesMap.put(absolutePath, md5);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return filesHashesMap;
    }

    /**
     * 判断两个map内容是否完全相同，完全相同返回true
     *
     * @param hash1 the first hash map
     * @param hash2 the second hash map
     * @return true if both maps have the same size and every entry of the first hash map
     * has the same value in the second hash map, false otherwise
     */
    public static Boolean isSameHashes(Map<String, String> hash1, Map<String, String> hash2) {
        // A null map never matches, even when both maps are null.
        if (hash1 == null || hash2 == null) {
            return false;
        }
        if (hash1 != null && hash2 != null && hash1.size() != hash2.size()) {
            return false;
        }
        for (Map.Entry<String, String> entry : hash1.entrySet()) {
            // A null value and a key absent from hash2 both read as "". So with equal sizes,
            // {a:""} against {b:""} returns true.
            String value = entry.getValue() == null ? "" : entry.getValue();

            String value2 = hash2.get(entry.getKey()) == null ? "" : hash2.get(entry.getKey());
            if (!value.equals(value2)) {
                return false;
            }
        }
        return true;
    }


    public static Map<String, String> decryptManifestValues(JSONObject jsonObject, RSAPublicKey publicKey) {
        Map<String, String> manifestMap = new HashMap<>();
        try {
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                // toString lets non-string JSON values be decrypted from their text form. The
                // first value that fails stops the loop and leaves only the entries decrypted
                // before it.
                String value = jsonObject.get(key).toString();
                value = RsaUtils.decrypt(value, publicKey);
                manifestMap.put(key, value);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return manifestMap;
    }


    public static String getAssetsVersion(Context context) {
        // The stored value has the form "<version>:<state>". The state "0" or "1" is returned only
        // when the version part is exactly "v3.5.0"; every other shape, version, state or
        // exception gives "2". For example, "v3.5.0:1" gives "1", "v3.4.0:0" gives "2", and
        // "v3.5.0:" splits into one element and gives "2".
        String verify = "2";
        try {
            String verifyContent = PrefsStore.getString(context, "key_assets_verify", "");
            if (!TextUtils.isEmpty(verifyContent)) {
                String[] apkVerifyArray = verifyContent.split(":");
                if (apkVerifyArray != null && apkVerifyArray.length == 2 && !TextUtils.isEmpty(apkVerifyArray[0])) {
                    String oldVersion = apkVerifyArray[0];
                    if (!oldVersion.equals("v3.5.0")) {
                        return "2";
                    }
                    if (!TextUtils.isEmpty(apkVerifyArray[1])) {
                        if (apkVerifyArray[1].equals("0")) {
                            verify = "0";
                        } else if (apkVerifyArray[1].equals("1")) {
                            verify = "1";
                        } else {
                            verify = "2";
                        }
                    }
                } else {
                    verify = "2";
                }
            } else {
                verify = "2";
            }
        } catch (Exception e) {
            verify = "2";
            ThrowableExtension.printStackTrace(e);
        }
        return verify;
    }

    /**
     * 从assets复制单个文件，失败时返回true
     */
    public static boolean copyAsset(Context context, String assetPath, String toPath) {
        // flag is the value returned and means failure. It is set by an open, read or write error,
        // or by either close failing. The two streams are closed separately in finally, so a
        // failed input close still closes the output. The parent of toPath must already exist.
        InputStream in = null;
        FileOutputStream out = null;
        boolean flag = false;
        try {

            in = context.getAssets().open(assetPath);
            File outFile = new File(toPath);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

        } catch (Exception e) {
            flag = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    flag = true;
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    flag = true;
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return flag;
    }


    /**
     * Walks the assets depth-first. A non-empty listing is treated as a directory: it is created
     * at toPath, then each child is recursed into with "/"-joined paths, so a file's parent exists
     * before copyAsset runs. An empty listing is treated as a file. The first failed copy throws a
     * bare Exception, and files already copied stay in place.
     */
    public static void copyAssetsRecursive(Context context, String fromPath, String toPath) throws Exception {
        boolean flag = false;
        String[] assets = context.getAssets().list(fromPath);
        if (assets.length > 0) {
            File file = new File(toPath);
            file.mkdirs();
            for (String asset : assets) {
                copyAssetsRecursive(context, fromPath + "/" + asset, toPath + "/" + asset);
            }
        } else {
            flag = copyAsset(context, fromPath, toPath);
            if (flag) {
                throw new Exception();
            }
        }
    }

    /**
     * This and the next two getters read one field of the JSON that getCtresInfo returns for the
     * type. They give "" when nothing is stored, the JSON is malformed, the type is unknown or the
     * field is absent.
     */
    public static String getUnzipPath(Context context, String fileDirType) {
        JSONObject jsonObject = getCtresInfo(context, fileDirType);
        return jsonObject != null ? jsonObject.optString("unZipPath_350", "") : "";
    }

    public static String getAllTxtMd5(Context context, String fileDirType) {
        JSONObject jsonObject = getCtresInfo(context, fileDirType);
        return jsonObject != null ? jsonObject.optString("allTxtMD5Str_350", "") : "";
    }

    public static String getVersionCode(Context context, String fileDirType) {
        JSONObject jsonObject = getCtresInfo(context, fileDirType);
        return jsonObject != null ? jsonObject.optString("versionCode_new_350", "") : "";
    }

    /**
     * Picks the preference key for type "0", "1" or "2". Other types and empty stored strings
     * return null, and so does malformed JSON after its stack trace is printed.
     */
    private static JSONObject getCtresInfo(Context context, String fileDirType) {
        String resInfoStr = "";
        if ("0".equals(fileDirType)) {
            resInfoStr = PrefsStore.getString(context, "key_u_ctres_info_350", "");
        } else if ("1".equals(fileDirType)) {
            resInfoStr = PrefsStore.getString(context, "key_u_ctres_f_info_350", "");
        } else if ("2".equals(fileDirType)) {
            resInfoStr = PrefsStore.getString(context, "key_u_ctres_fa_info_350", "");
        }
        JSONObject jsonObject = null;
        try {
            if (!TextUtils.isEmpty(resInfoStr)) {
                jsonObject = new JSONObject(resInfoStr);
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return jsonObject;
    }



    /**
     * Returns null if reading or parsing the key string throws. The verify methods then hand that
     * null to RsaUtils.decrypt inside their own try blocks.
     */
    private static RSAPublicKey loadPublicKey() {
        RSAPublicKey publicKey = null;
        try {
            String pubKeyStr = Helper.gtpubKy();
            publicKey = (RSAPublicKey) RsaUtils.parsePublicKey(pubKeyStr);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return publicKey;
    }


}
