/*
 * Manages a push client's device registration and the bindings that build on it: the vendor token,
 * the mobile IMSI/access code, and app login accounts. Each flow first checks a JSON record cached
 * in PushInfoStore against a time window, and calls NetAccessor only when the record is missing,
 * stale or mismatched. Records are written back only when the server answers code 0. Most flows
 * start from getRegisterInfo, so a valid registration cache lets them skip the register call. The
 * synchronized methods share the singleton's lock, so those calls run one at a time.
 */
package com.cn21.push.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.cn21.push.util.AppConstants;
import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.Logger;
import com.cn21.push.model.AccessCodeInfo;
import com.cn21.push.model.CodeInfo;
import com.cn21.push.model.MobileBindInfo;
import com.cn21.push.model.OpenIdInfo;
import com.cn21.push.model.RegisterInfo;
import com.cn21.push.store.PushInfoStore;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 注册逻辑管理类。
 */
public class RegisterManager {
    private static final String TAG = RegisterManager.class.getSimpleName();

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one object and
     * therefore one lock for the synchronized methods.
     */
    private static RegisterManager instance = null;

    private RegisterManager() {

    }

    public static synchronized RegisterManager getInstance() {
        if (null == instance) {
            instance = new RegisterManager();
        }
        return instance;
    }

    /**
     * Overwrites the whole cached registration record; both getRegisterInfo and
     * refreshRegisterInfo write through here.
     */
    public void saveRegisterCache(Context context, RegisterInfo info) {
        PushInfoStore store = new PushInfoStore(context);
        String json = JsonParser.toRegisterJson(info);
        store.saveRegisterInfo(json);
    }

    /**
     * Returns the cached registration when it parses, has an openId and is under 7 days old.
     * Otherwise it registers again and returns the parsed reply even if its code is non-zero; that
     * reply is not cached. It returns null only when the reply is empty.
     */
    public synchronized RegisterInfo getRegisterInfo(Context context, long appId, String secret) {
        //如果注册信息缓存不为空
        PushInfoStore store = new PushInfoStore(context);
        String reCache = store.getRegisterInfo();

        RegisterInfo info = null;
        if (!TextUtils.isEmpty(reCache)) {
            Logger.debug(TAG, "getRegisterInfo 存在注册缓存信息 : " + reCache);
            info = JsonParser.parseRegisterJson(reCache);
            if (null != info && !isRegisterExpired(info)) {
                return info;
            }
        }

        // Reached when there is no cache, the cache does not parse, it has no openId, or it is
        // older than 7 days.
        String registerResult = NetAccessor.register(context, appId, secret);
        if (TextUtils.isEmpty(registerResult)) {
            return null;
        }

        info = JsonParser.parseRegisterJson(registerResult);
        if (null != info && info.code == 0) {        //注册成功
            info.registerTime = System.currentTimeMillis();
            // Stamping expireTime now marks the server info as freshly fetched, so an immediate
            // refreshRegisterInfo skips getMqttInfo.
            info.expireTime = System.currentTimeMillis();
            saveRegisterCache(context, info);      //更新注册信息
        }
        return info;
    }

    /**
     * Builds on getRegisterInfo. If the server info was fetched under 3 days ago, the registration
     * is returned as is; otherwise getMqttInfo is queried with the stored openId.
     */
    public synchronized RegisterInfo refreshRegisterInfo(Context context, long appId, String secret) {
        RegisterInfo info = getRegisterInfo(context, appId, secret);
        if (null == info || TextUtils.isEmpty(info.openId)) {
            return null;
        }

        if (!isServerInfoExpired(info)) {    //若服务器缓存信息未过期
            Logger.info(TAG, "存在有效服务器缓存信息");
            return info;
        }

        long registerTime = info.registerTime;
        String openId = info.openId;
        String result = NetAccessor.getMqttInfo(context, appId, openId, secret);   //服务器端注册
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        RegisterInfo serverInfo = JsonParser.parseRegisterJson(result);
        if (null != serverInfo && serverInfo.code == 0) {
            // The server reply lacks these fields. The openId is copied over, and the original
            // registerTime is kept so the 7-day registration window is not restarted.
            serverInfo.openId = openId;
            serverInfo.registerTime = registerTime;
            serverInfo.expireTime = System.currentTimeMillis();
            saveRegisterCache(context, serverInfo);
            info = serverInfo;
        }

        // Returns the refreshed info when the server answered with code 0, else the cached info.
        return info;
    }

    /**
     * Example: registered 8 days ago gives 691,200,000 ms, which is more than 604,800,000 (7
     * days), so it is expired. That product fits in an int, so the int multiplication does not
     * overflow before widening.
     */
    public boolean isRegisterExpired(RegisterInfo info) {
        if (TextUtils.isEmpty(info.openId)) {
            return true;
        }
        final long expireTime = 7 * 24 * 60 * 60 * 1000;
        if (System.currentTimeMillis() - info.registerTime > expireTime) {
            return true;
        }
        return false;
    }

    /**
     * expireTime holds when server info was last fetched, not a deadline. Example: fetched 4 days
     * ago gives 345,600,000 ms, more than 259,200,000 (3 days), so it is stale.
     */
    public boolean isServerInfoExpired(RegisterInfo info) {
        final long expireTime = 3 * 24 * 60 * 60 * 1000;
        return System.currentTimeMillis() - info.expireTime > expireTime;
    }

    /**
     * 向推送服务器绑定厂商Token
     */
    public synchronized CodeInfo bindVendorToken(Context context, long appId, String secret) {
        // The registration's code is not checked here; only a null result stops the bind.
        RegisterInfo info = getRegisterInfo(context, appId, secret);
        if (null == info) {
            Logger.info(TAG, "绑定厂商token失败，原因是没有注册信息");
            return null;
        }

        PushInfoStore store = new PushInfoStore(context);
        String result = store.getVendorTokenInfo();
        OpenIdInfo infoCache = null;
        if (!TextUtils.isEmpty(result)) {
            infoCache = JsonParser.parseExternalTokenJson(result);
        }

        if (null != infoCache) {
            long updateTime = infoCache.updateTime;
            // 432,000,000 ms is 5 days, the window in which an unchanged token is not re-bound.
            long expireTime = 432000000L;

            //缓存的厂商token与当前token不一致时，先解绑缓存的token，再重新绑定
            if (!TextUtils.isEmpty(infoCache.token)
                    && !infoCache.token.equals(AppConstants.vendorToken)) {
                Logger.info(TAG, "token发生变化,需要解绑");
                // The old token is sent through submitMessageClick with the cached openId and
                // vendor type. The cached record is then overwritten via saveTokenInfo(null), so
                // control falls through to a fresh bind.
                NetAccessor.submitMessageClick(context, appId, secret,
                        infoCache.openId, infoCache.token, AppConstants.vendorType);
                saveTokenInfo(context, null);
            }
            //5天内且token没变，不用重新绑定
            else if (System.currentTimeMillis() - updateTime < expireTime &&
                    infoCache.token.equals(AppConstants.vendorToken)) {
                Logger.info(TAG, "5天内绑定过厂商token，无需重新绑定");
                return null;
            }
        }

        // Reached with no cached token record, after a token change, or once the 5-day window has
        // passed. The vendor token and type go in the same bindMobile slots that doBindMobile uses
        // for the access code and IMSI.
        result = NetAccessor.bindMobile(context, appId, secret,
                info.openId, AppConstants.vendorToken, AppConstants.vendorType);
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        CodeInfo resultInfo = JsonParser.parseBaseResultJson(result);
        if (null == resultInfo) {
            return null;
        }
        // A non-zero code goes back to the caller uncached, so the next call tries again.
        if (resultInfo.code != 0) {
            return resultInfo;
        }

        // Recording the token and time starts a new 5-day window for the checks above.
        OpenIdInfo tokenInfo = new OpenIdInfo();
        tokenInfo.openId = info.openId;
        tokenInfo.token = AppConstants.vendorToken;
        tokenInfo.updateTime = System.currentTimeMillis();
        saveTokenInfo(context, tokenInfo);

        return resultInfo;
    }

    public void saveTokenInfo(Context context, OpenIdInfo info) {
        PushInfoStore store = new PushInfoStore(context);
        String json = JsonParser.toExternalTokenJson(info);
        store.saveVendorTokenInfo(json);
    }

    /**
     * 请求绑定操作
     */
    public void requestBindMobile(final Context context, final long appId, final String secret, final String openId) {
        Logger.debug(TAG, "getBindMobileInfo(), appId: " + appId + ",openId:" + openId);

        PushInfoStore store = new PushInfoStore(context);
        String bindMobileStr = store.getBindMobileInfo();
        Logger.debug(TAG, "getBindMobileInfo(), bindMobileStr: " + bindMobileStr);
        // A changed IMSI clears the cache and forces a re-bind. With the same or an empty cached
        // IMSI, a record under 7 days old ends the request.
        if (!TextUtils.isEmpty(bindMobileStr)) {
            AccessCodeInfo bindMobileInfo = JsonParser.parseBindMobileJson(bindMobileStr);
            if (null != bindMobileInfo && !TextUtils.isEmpty(bindMobileInfo.imsi) && !bindMobileInfo.imsi.equals(DeviceInfo.getImsi(context))) {
                Logger.info(TAG, "imsi发生变化,需要清空缓存，重新请求绑定");
                saveBindMobileInfo(context, null);
            } else {
                //检测是否有效
                if (null != bindMobileInfo && !isBindMobileInfoExpired(bindMobileInfo, System.currentTimeMillis())) {
                    Logger.debug(TAG, "getBindMobileInfo(), 缓存的绑定信息未失效");
                    return;
                }
            }
        }

        // Checked only after the cache, so a valid cached binding returns even when openId is
        // empty.
        if (TextUtils.isEmpty(openId)) {
            Logger.info(TAG, "getBindMobileInfo()->mOpenId为空");
            return;
        }

        // On API 21 and up, a cellular network with internet capability is requested. The access
        // code is then fetched over that network instead of whatever network is default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            try {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

                NetworkRequest request = builder.build();
                ConnectivityManager.NetworkCallback myNetCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Logger.debug(TAG, "getBindMobileInfo() -> onAvailable()");

                        // Runs on the ConnectivityManager callback thread, not the caller's, so
                        // the bind happens some time after requestBindMobile returns.
                        String accessCode = NetAccessor.getAccessCode(network);
                        doBindMobile(context, accessCode, appId, openId, secret);
                        // 绑定一次后释放回调和蜂窝网络请求
                        connectivityManager.unregisterNetworkCallback(this);
                    }
                };

                // The callback unregisters itself after its first bind, releasing the request.
                connectivityManager.requestNetwork(request, myNetCallback);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        } else {
            // Below API 21, or with a null context, the access code is fetched with a null
            // network.
            String accessCode = NetAccessor.getAccessCode(null);
            doBindMobile(context, accessCode, appId, openId, secret);
        }
    }

    private void doBindMobile(Context context, String accessCode, long appId, String openId, String secret) {
        Logger.info(TAG, "bindMobile(),accessCode:" + accessCode);

        //判断imsi和accessCode是否都为空,如果为空则不需要请求绑定
        String imsi = DeviceInfo.getImsi(context);
        // With neither an IMSI nor an access code there is nothing to bind, so no request is made.
        if (TextUtils.isEmpty(imsi) && TextUtils.isEmpty(accessCode)) {
            return;
        }

        //上传手机imsi和accessCode
        String bindResult = NetAccessor.bindMobile(context, appId, secret, openId, accessCode, imsi);
        Logger.info(TAG, "bindMobile() --bindResult:" + bindResult);

        //解析返回结果
        if (!TextUtils.isEmpty(bindResult)) {
            CodeInfo result = JsonParser.parseBaseResultJson(bindResult);
            if (null != result && result.code == 0) {
                Logger.info(TAG, "bindMobile() --result==null?:" + (null == result)
                        + ",result.code=" + result.code);
                //说明已成功绑定，更新缓存
                AccessCodeInfo bindMobileInfo = new AccessCodeInfo();
                bindMobileInfo.openId = openId;
                bindMobileInfo.accessCode = accessCode;
                bindMobileInfo.imsi = imsi;
                bindMobileInfo.updateTime = System.currentTimeMillis();      //更新时间
                saveBindMobileInfo(context, bindMobileInfo);
            }
        }
    }

    public static void saveBindMobileInfo(Context context, AccessCodeInfo info) {
        PushInfoStore store = new PushInfoStore(context);
        String json = JsonParser.toBindMobileJson(info);
        store.saveBindMobileInfo(json);
    }


    /**
     * validTime is the current time supplied by the caller; zero or negative counts as expired.
     * Example: updateTime 8 days before validTime gives 691,200,000 > 604,800,000, so it is
     * expired.
     */
    public static boolean isBindMobileInfoExpired(AccessCodeInfo info, long validTime) {
        if (null == info || validTime <= 0) {
            return true;
        }

        final long expireTime = 7 * 24 * 60 * 60 * 1000;
        if (validTime - info.updateTime > expireTime) {
            return true;
        }
        return false;
    }

    /**
     * 绑定APP域账号和OpenId
     */
    public synchronized MobileBindInfo getBindAppAccountInfo(Context appContext, long appId, String secret, String appAccount) {
          Logger.info(TAG, "getBindAppAccountOpenIdInfo(),appId:" + appId + ",openId:" +
                  "" + ",mobile:" + appAccount);
          // Stays empty when registration has no openId; the bind request below is still sent with
          // the empty value.
          String openId = "";
          if (TextUtils.isEmpty(appAccount)) {
              Logger.info("TAG", "mobile为空，绑定登录账号失败");
              return null;
          }

        RegisterInfo info = getRegisterInfo(appContext, appId, secret);
        if (null != info && !TextUtils.isEmpty(info.openId)) {
            openId = info.openId;
        } else {
            Logger.info("TAG", "注册信息openId为空，绑定登录账号失败");
        }

          //检测缓存的绑定信息是否存在，失效
          PushInfoStore store = new PushInfoStore(appContext);
          // Bindings are cached per account, matching the key saveBindAppAccountInfo uses.
          String bindAppAccountStr = store.getBindAppAccountOpenIdInfo(appAccount);
          MobileBindInfo bindAppAccountInfo = null;
          Logger.info(TAG, "getBindAppAccountOpenIdInfo(),本地缓存信息是否为空?" + (null == bindAppAccountStr));
          if (!TextUtils.isEmpty(bindAppAccountStr)) {    //存在
              bindAppAccountInfo = JsonParser.parseBindAppAccountOpenIdJson(bindAppAccountStr);
              Logger.info(TAG, "getBindAppAccountOpenIdInfo(),本地缓存的JSON解析是否为空?" + (null == bindAppAccountInfo));
              //检测是否有效
              if (null != bindAppAccountInfo
                      && !isBindAppAccountInfoExpired(bindAppAccountInfo, System.currentTimeMillis())
                      && openId.equals(bindAppAccountInfo.openId)
                      && appAccount.equals(bindAppAccountInfo.mobile)) {
                  // A cached binding is reused only when it is under 7 days old and its openId and
                  // account both match the current ones, so a new registration forces a re-bind.
                  return bindAppAccountInfo;
              }
          }

          //说明无缓存信息或者已失效
          Logger.info(TAG, "getBindAppAccountOpenIdInfo()，本地无缓存信息，或缓存信息已失效");

          //请求绑定应用账号
        String bindResultStr = NetAccessor.bindAppAccountOpenId(appContext, appId, openId, secret, appAccount);
          Logger.info(TAG, "getBindAppAccountOpenIdInfo()，绑定响应结果bindResultStr:" + bindResultStr);
          // If the reply is non-empty but not code 0, the value parsed from the cache above is
          // returned, which may be expired or null. An empty reply returns null.
          if (!TextUtils.isEmpty(bindResultStr)) {
              CodeInfo result = JsonParser.parseBaseResultJson(bindResultStr);
              if (null != result && result.code == 0) {
                  //说明已成功绑定，更新缓存
                  bindAppAccountInfo = new MobileBindInfo();
                  bindAppAccountInfo.openId = openId;
                  bindAppAccountInfo.mobile = appAccount;
                  bindAppAccountInfo.updateTime = System.currentTimeMillis();      //更新时间
                  saveBindAppAccountInfo(appContext, bindAppAccountInfo);
              }
          } else {
              bindAppAccountInfo = null;
          }
          return bindAppAccountInfo;
      }

    /**
     * 解绑APP域账号和OpenId
     */
    public synchronized String unbindAppAccount(Context appContext, long appId, String secret, String appAccount) {
        Logger.info(TAG, "getUnBindAppAccountOpenIdInfo(),appId:" + appId + ",openId:" +
                "" + ",mobile:" + appAccount + ",imsi:" + "");
        // As with binding, an empty openId does not stop the unbind request.
        String openId = "";

        RegisterInfo info = getRegisterInfo(appContext, appId, secret);
        if (null != info && !TextUtils.isEmpty(info.openId)) {
            openId = info.openId;
        } else {
            Logger.info("TAG", "注册信息openId为空，解绑登录账号失败");
        }

        //请求解绑应用账号
        String unBindResultStr = NetAccessor.unBindAppAccountOpenId(appContext, appId, secret, openId, appAccount);
        Logger.info(TAG, "getUnBindAppAccountOpenIdInfo()，解除绑定的响应结果unBindResultStr：" + unBindResultStr);
        // Only a code 0 reply removes the cached binding for this account, so after a failed
        // unbind getBindAppAccountInfo can still return the cached binding.
        if (!TextUtils.isEmpty(unBindResultStr)) {
            CodeInfo result = JsonParser.parseBaseResultJson(unBindResultStr);
            if (null != result && result.code == 0) {
                //说明已成功解绑成功，删除本地缓存
                PushInfoStore store = new PushInfoStore(appContext);
                store.removeBindAppAccountOpenIdInfo(appAccount);
                Logger.info(TAG, "getUnBindAppAccountOpenIdInfo()，移除本地缓存的app登录账号和openId绑定信息");
            }
        }
        // The raw reply string is returned, so callers parse the result code themselves.
        return unBindResultStr;
    }

    public static void saveBindAppAccountInfo(Context context, MobileBindInfo info) {
        PushInfoStore store = new PushInfoStore(context);
        String json = JsonParser.toBindAppAccountJson(info);
        // Stored under info.mobile, the same key getBindAppAccountInfo reads by appAccount.
        store.saveBindAppAccountOpenIdInfo(info.mobile, json);
    }


    /**
     * Same 7-day rule as isBindMobileInfoExpired, applied to app-account bindings.
     */
    public static boolean isBindAppAccountInfoExpired(MobileBindInfo info, long validTime) {
        if (null == info || validTime <= 0) {
            return true;
        }

        final long expireTime = 7 * 24 * 60 * 60 * 1000;
        if (validTime - info.updateTime > expireTime) {
            return true;
        }
        return false;
    }

}
