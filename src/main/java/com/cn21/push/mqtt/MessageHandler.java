/*
 * Handles each MQTT message that arrives by decoding the UTF-8 JSON payload, reading its msgId and
 * checking the ACK cache, which is stored as a JSON array in the cn21_push_prefernce_ACK
 * preference. A msgId not yet in the cache goes to AckMessageHandler for dispatch. A msgId already
 * in the cache only has its cached ack result published again, so a redelivered message is not
 * dispatched twice. Both paths first prune expired entries and write the cache back. All methods
 * are static and share no state beyond that preference.
 */
package com.cn21.push.mqtt;

import android.content.Context;

import com.cn21.push.model.CachedMessage;
import com.cn21.push.util.Logger;
import com.cn21.push.util.PreferenceStore;
import com.cn21.push.service.AckMessageHandler;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * messageArrived时处理消息
 */
public class MessageHandler {
  static String     tag = "HandMsgUtil";
  
  /***
   * 消息到来后处理
   * @param mPubId 消息的pubId
   * @param message 消息内容
   * @param context
   * @param mqttAsyncClient MqttAsyncClient mqtt异步客户端
   */
  public static void handleMessage(String mPubId, MqttMessage message,
          Context context, MqttAsyncClient mqttAsyncClient) {
                String msg;
                try {
                    msg = new String(message.getPayload(),
                            "utf-8");
                    Logger.debug(tag, "---->消息内容msg:" + msg);
                    // A payload that is not a JSON object ends in the JSONException catch below,
                    // so nothing is dispatched or acked for it.
                    JSONObject jsonObject = new JSONObject(msg);
                    // A payload without msgId yields optLong's default 0, so the id becomes "0".
                    // The id is kept as text because findCachedMessage compares it with each
                    // cached id turned into a string, so 44 matches "44".
                    String msgId = jsonObject.optLong("msgId")
                            + "";
                    // 偏好中大概是这样保存的[{"msgId":44,"overdueTime":100000,"resultCode":0,"arriveTime":1529579452297}]
                    PreferenceStore mPreferences = new PreferenceStore(context,
                            "cn21_push_prefernce_ACK");

                    // This snapshot is what clearCache later prunes and writes back, so anything
                    // stored between this read and that write is replaced.
                    String msgCache = mPreferences.getString(
                            "cn21_push_prefernce_ACK",
                            "[]");// [] 默认值
                    // mPubId must be a decimal number, because Long.parseLong throws
                    // NumberFormatException for anything else and neither catch below handles it.
                    long pubId = Long.parseLong(mPubId);
                    CachedMessage info = null;

                    // findCachedMessage rereads the preference itself instead of using msgCache,
                    // and it does not change the cache.
                    info=findCachedMessage(msgId, mPreferences);

                    // 本地消息缓存msgCache检测
                    Logger.debug(tag, "---->本地消息缓存msgCache:" + msgCache);

                    // A null result means the id has not been seen, so the message is dispatched;
                    // a cached match means the message was seen before, so only its stored result
                    // is acked again.
                    if (info == null) {
                        Logger.debug(tag,
                                "本地没有缓存该条消息，走正常分发流程");
                        // 清除过期缓存
                        clearCache(mPreferences, msgCache);

                        Logger.debug(tag, "handMessage() -->新消息pubId--" + pubId + "\n msg-->"
                                + msg);
                        // Pruning has already been written at this point, so anything that
                        // dispatch writes to mPreferences afterwards is not overwritten by the
                        // pruned snapshot.
                        AckMessageHandler.handleDispatch(context, pubId, msg,
                                mqttAsyncClient, mPreferences);
                    } else {
                        Logger.debug(tag, "本地缓存了该条消息，只发送ack");
                        // 本地已缓存该条信息
                       
                        sendCachedAck(info, mPreferences, msgCache,
                                mqttAsyncClient);
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(tag, "handMessage", e);
                } catch (JSONException e) {
                    Logger.logException(
                            tag,
                            "handMessage",
                            e);
                }
           
        
    }

  /***
   * 本地是否有缓存该消息,仅检测，不影响缓存
   * 
   * @param msgId
   * @param mPreferences
   * @return 缓存的消息，没有则为null
   */
  public static CachedMessage findCachedMessage(String msgId,
          PreferenceStore mPreferences) {
      // Returns the first entry whose msgId matches, and later duplicates are ignored. Missing
      // resultCode or overdueTime fields come back as -1, and arriveTime is left at its default 0.
      CachedMessage info = null;

      try {
              String localCache = mPreferences
                      .getString("cn21_push_prefernce_ACK",
                              "[]");
              JSONArray jsonArray = new JSONArray(localCache);// 由JSONArray构造其长度与缓存的条数相同
              Logger.debug(tag, "isMsgAtLocal() 本地消息缓存-->localCache:" + localCache);
              int length = jsonArray.length();
              for (int i = 0; i < length; i++) {
                  JSONObject obj = jsonArray.getJSONObject(i);
                  // An entry without msgId reads as -1, so it can only match the id string "-1".
                  long cachedMsgId = obj.optLong("msgId", -1);
                  if (msgId.equals(cachedMsgId + "")) {
                      info = new CachedMessage();
                      info.resultCode = obj.optInt("resultCode", -1);
                      info.msgId = cachedMsgId;
                      info.overdueTime = obj.optLong("overdueTime", -1);
                      Logger.debug(tag, "isMsgAtLocal() 本地已经缓存该条消息-->mMsgid:"
                              + cachedMsgId);
                      return info;
                  }
              }
      } catch (final JSONException e) {
          // A cache that is not a JSON array of objects is logged and treated as holding no match,
          // so the method returns null.
          Logger.debug(tag, "isMsgAtLocal() not right format for json -->");
          Logger.logException(tag, "isMsgAtLocal", e);
      }

      return info;

  }

  /***
   * 只发送ack
   * 
   * @param info
   * @param mPreferences
   * @param msgCache
   * @param mqttAsyncClient
   */
  protected static void sendCachedAck(CachedMessage info,
          PreferenceStore mPreferences, String msgCache,
          MqttAsyncClient mqttAsyncClient) {
      Logger.debug(tag, "本地已缓存该条消息");

      // 清除过期消息
      clearCache(mPreferences, msgCache);

      // info was read before this prune, so the ack still goes out with the cached resultCode and
      // overdueTime even if this pass drops the entry as expired.
      AckMessageHandler.publishAck(mqttAsyncClient,
              info.msgId + "", info.resultCode, info.overdueTime,
              mPreferences);
  }
  

  /***
   * 清除过期消息
   * 
   * @param mPreferences
   * @param msgCache
   */
  private static void clearCache(PreferenceStore mPreferences, String msgCache) {
      // Rebuilds the cache from the msgCache snapshot, keeping only unexpired entries, and
      // replaces whatever the preference currently holds.
      try {
          JSONArray jsonArray = new JSONArray(msgCache);
          int length = jsonArray.length();
          StringBuilder setResult = new StringBuilder();
          Logger.debug(tag, "there is --> " + length + " 条消息 local");
          for (int i = 0; i < length; i++) {
              JSONObject obj = jsonArray.getJSONObject(i);
              long mCode = obj.optLong("resultCode",
                      -1);
              long mMsgid = obj.optLong("msgId", -1);
              long arriveTime = obj
                      .optLong("arriveTime", -1);
              long overTime = obj.optLong(
                      "overdueTime", -1);
              Logger.debug(tag, "arriveTime:" + arriveTime+" overTime:"+overTime
                      +"  System.currentTimeMillis():"+System.currentTimeMillis());
              // The elapsed time is converted from ms to whole seconds. For example, arriveTime
              // 1000000 and now 1150000 give 150 s, so overdueTime 100 is dropped while 200 is
              // kept. An entry missing overdueTime reads as -1 and is dropped whenever the elapsed
              // time is zero or more.
              if (overTime < (System.currentTimeMillis() - arriveTime) / 1000) {
                  Logger.debug(tag,
                          "clearCache() --> 这条消息过期 -->msgId:" + mMsgid);
              } else {
                  Logger.debug(tag, "clearCache() --> 这条消息没有过期  -->msgId:"
                          + mMsgid);
                  // Kept entries are serialized by hand in the order msgId, overdueTime,
                  // resultCode, arriveTime. Missing fields are written as -1, and any other fields
                  // in the entry are dropped.
                  String json = "{\""
                          + "msgId"
                          + "\":" + mMsgid + "," + "\""
                          + "overdueTime"
                          + "\":" + overTime + "," + "\""
                          + "resultCode"
                          + "\":" + mCode + "," + "\""
                          + "arriveTime"
                          + "\":" + arriveTime + "}";
                  setResult.append(json).append(",");
              }

          }
          // When nothing survives, or the input was empty, "[]" is stored, which is the same
          // default the readers use.
          if (setResult.length() == 0) {
              Logger.debug(tag, "clearCache() --> "
                      + "there is no message local");
              mPreferences.putString(
                      "cn21_push_prefernce_ACK",
                      "[]");
          } else {
              // Removes the comma left after the last entry so the array is valid, turning
              // {a},{b}, into [{a},{b}].
              setResult.deleteCharAt(setResult.length() - 1);

              mPreferences
                      .putString("cn21_push_prefernce_ACK",
                              "["
                                      + setResult.toString()
                                      + "]");
              Logger.debug(tag, "clearCache() --> "
                      + "清除过期消息后本地缓存:" + setResult.toString());
          }
      } catch (JSONException e) {
          // If msgCache is malformed, nothing is written, so the stored cache stays as it was.
          Logger.debug(tag,
                  "anay-json-clearCache() --> ");
          Logger.logException(
                  tag, "clearCache",
                  e);
      }

      }
  }
