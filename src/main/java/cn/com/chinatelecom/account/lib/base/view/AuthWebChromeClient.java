/*
 * Keeps the page's file-chooser callback, opens a system chooser for any file type, and waits for
 * the screen to pass the chosen Uri back. The openFileChooser path uses request code 10000 and
 * must be answered with receiveData. onShowFileChooser uses 10001 and must be answered with
 * receiveDataFor5.
 */
package cn.com.chinatelecom.account.lib.base.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets a login page pick a file: the screen's onActivityResult hands the choice back.
 */
public class AuthWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;

    public AuthWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        uploadMessage = callback;
        activity.startActivityForResult(chooser(), 10000);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        filePathCallback = callback;
        activity.startActivityForResult(chooser(), 10001);
        // Returning true claims the request, so the callback must be answered later or the page
        // cannot choose again.
        return true;
    }

    public void receiveData(Uri uri) {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
            // Cleared after one use, so a later result does not reach a callback that was already
            // answered.
            uploadMessage = null;
        }
    }

    public void receiveDataFor5(Uri uri) {
        if (filePathCallback != null) {
            // A null Uri, as from a cancelled choice, is passed on as null, which tells the page
            // nothing was chosen.
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            filePathCallback = null;
        }
    }

    private static Intent chooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return Intent.createChooser(intent, null);
    }
}
