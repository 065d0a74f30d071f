/*
 * Receives a login's outcome: the full model on success or failure, or only the code and message
 * when the app handles login itself.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

public interface AuthResultListener {

    void onSuccess(AuthResultModel authResultModel);

    void onFail(AuthResultModel authResultModel);

    void onCustomDeal(int result, String msg);
}
