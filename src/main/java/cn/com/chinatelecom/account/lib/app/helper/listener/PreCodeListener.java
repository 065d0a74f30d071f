package cn.com.chinatelecom.account.lib.app.helper.listener;

/**
 * requestPreCode calls this on its own worker thread, not the main thread.
 */
public interface PreCodeListener {

    /**
     * @param result JSON {result, msg, accessCode, operatorType, number, expiredTime}
     */
    void onResult(String result);
}
