/*
 * start runs the page preparation on a new thread. preparePages copies the assets into a versioned
 * directory when it is absent, verifies the copy and records two preference values. A verified run
 * stores the directory and version as JSON under key_u_ctres_info_350; any other run stores ""
 * there.
 */
package cn.com.chinatelecom.account.lib.core;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.utils.ResourceCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Makes the login pages ready: the pages shipped in assets/ctares are unpacked once per version
 * and checked at each start against the signed manifest assets/ctares_sign.json. The verdict
 * ("v3.5.0:0" good, "v3.5.0:1" changed) is what the open calls check.
 */
public class SdkInitializer {

    private static final String VERSION = "v3.5.0";

    public void start(Context context, String appKey, String appSecret) {
        // Uses the application context when there is one, so the background thread holds no
        // Activity.
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                preparePages(appContext);
            }
        }.start();
    }

    /**
     * Synchronized so two start calls never copy into or verify the same directory at once.
     */
    private static synchronized void preparePages(Context context) {
        String dir = ResourceCacheUtils.getH5Dir(context, VERSION, "0");
        boolean verified = false;
        try {
            // An existing directory is reused as it stands; only verification decides whether it
            // counts.
            if (!new File(dir).exists()) {
                ResourceCacheUtils.copyAssetsRecursive(context, "ctares", dir);
            }
            verified = ResourceCacheUtils.verifyManifest(readAsset(context, "ctares_sign.json"), dir);
        } catch (Exception e) {
            // Any exception, such as a missing manifest or a failed copy, counts as unverified.
            verified = false;
        }
        String info = "";
        if (verified) {
            try {
                info = new JSONObject().put("unZipPath_350", dir).put("versionCode_new_350", VERSION).toString();
            } catch (Exception e) {
                info = "";
            }
        }
        PrefsStore.putString(context, "key_u_ctres_info_350", info);
        // Written on every run, e.g. "v3.5.0:0" after a good check and "v3.5.0:1" after a failed
        // one.
        PrefsStore.putString(context, "key_assets_verify", VERSION + (verified ? ":0" : ":1"));
    }

    private static String readAsset(Context context, String name) throws Exception {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
