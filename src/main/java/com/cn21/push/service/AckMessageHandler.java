/*
 * Acknowledges push messages that arrive over MQTT and keeps a local record of each
 * acknowledgement. handleDispatch parses the message JSON and either forwards it to the app
 * through sendAndAck or ignores it. Both paths end in publishAck, which publishes "msgId,code" to
 * the "/PubAck" topic and then writes the code into a JSON array stored as a string in
 * PreferenceStore under "cn21_push_prefernce_ACK". When the message already has an entry there,
 * updateAckCache rewrites the whole array, dropping expired entries and updating the matching one.
 * Codes are 100 when sendToApp reports success, 300 when it does not, and 301 for an unknown
 * dispatch value.
 */
package com.cn21.push.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cn21.push.model.CachedMessage;
import com.cn21.push.mqtt.MessageHandler;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.Logger;
import com.cn21.push.util.MessageSender;
import com.cn21.push.util.PreferenceStore;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于ack信息的处理
 * 
 * @ClassName: AckMessageHandler
 * 
 */
@SuppressLint("NewApi")
public class AckMessageHandler
{
	private static final String TAG = AckMessageHandler.class.getSimpleName();

	/**
	 * 异步客户端在接受到sdk处理消息时使用
	 * 
	 * @param context
	 *            上下文环境
	 * @param pubId
	 *            发布者ID
	 * @param msg
	 *            数据体
	 * @param mMqttAsyncClient
	 *            mqtt客户端实例
	 * @param mPreferences
	 *            本地缓存
	 */
	public static void handleDispatch(Context context, long pubId, String msg, MqttAsyncClient mMqttAsyncClient,
			PreferenceStore mPreferences)
	{
		try
		{
			JSONObject data = new JSONObject(msg);
			// optLong returns 0 when msgId is absent, so such a message is still acknowledged,
			// under the id "0".
			String arrivedMsgId = data.optLong("msgId") + "";
			// The fallback -999 catches a missing or non-numeric dispatch, which falls to the
			// ignore branch with code 301.
			int dispatch = data.optInt("dispatch", -999);
			//接收通道存活时间
			long overtime = data.optLong("ttl", 1000l);

			Bundle args = new Bundle();
			args.putLong("TOPIC", pubId);
			args.putString("EXTRA_DATA", msg);

			// Values 1 and 0 go through the same delivery and ack here; dispatch stays inside msg,
			// so the receiving side can still tell them apart.
			if (dispatch == 1)
			{
				Logger.info(TAG, "handleDispatch() dispatch = 1, SDK自己处理");
				sendAndAck(context, mMqttAsyncClient, arrivedMsgId, pubId, msg, overtime, mPreferences);

			}
			else if (dispatch == 0)
			{
				Logger.info(TAG, "handleDispatch() dispatch = 0, app处理");
				sendAndAck(context, mMqttAsyncClient, arrivedMsgId, pubId, msg, overtime, mPreferences);
			}
			else
			{
				// 忽略
				publishAck(mMqttAsyncClient, arrivedMsgId, 301, overtime, mPreferences);
			}
		}
		catch (Exception e)
		{
			// A msg that fails to parse ends here without any ack being published or cached.
			Logger.logException(TAG, "handleDispatch", e);
			Logger.info(TAG, "handleDispatch() exception: " + e.getMessage() + ", msg: " + msg);
		}
	}

	/**
	 * 这一块来发送信息，并将发送结果告知服务器
	 * 
	 * @param context
	 * @param mMqttClient
	 * @param msgId
	 * @param pubId
	 * @param sendMessage
	 * @param overtime
	 * @param mPreferences
	 */
	private static synchronized void sendAndAck(Context context, MqttAsyncClient mMqttClient, String msgId, long pubId,
			String sendMessage, long overtime, PreferenceStore mPreferences)
	{
		// The method is synchronized on the class, so deliveries and acks made through it run one
		// at a time and their cache read-modify-writes do not interleave.
		boolean isSendOk = MessageSender.sendToApp(context, AppConstants.packageName, pubId, sendMessage);
		// 通知服务端--ack
		publishAck(mMqttClient, msgId, isSendOk ? 100 : 300, overtime,
				mPreferences);
	}

	/**
	 * 转发ack确认信息至服务器
	 */
	public static void publishAck(MqttAsyncClient mMqttAsyncClient, String msgId, int ackType, long overdueTime,
			PreferenceStore mPreferences)
	{
		// An empty id skips both the publish and the cache update.
		if (!TextUtils.isEmpty(msgId))
		{
			try
			{
				StringBuilder ackMsg = new StringBuilder(msgId);
				ackMsg.append(",").append(ackType);
				String message = ackMsg.toString();

				// The payload is plain text "<msgId>,<ackType>", e.g. "42,100", sent at QoS 0 with
				// no delivery guarantee. If publish throws, control jumps to the catch before any
				// cache write, so only acks handed to the client get recorded.
				MqttMessage mqttMessage = new MqttMessage(message.getBytes());
				mqttMessage.setQos(0);
				mMqttAsyncClient.publish("/PubAck", mqttMessage);

				Logger.info(TAG, "publishAckMsg() msgId: " + msgId + ", resultCode: ACK_" + ackType);

				StringBuilder resultMsg = new StringBuilder();
				StringBuilder preferenceMsg = new StringBuilder(mPreferences.getString("cn21_push_prefernce_ACK",
						"[]"));
				CachedMessage msgInfo = MessageHandler.findCachedMessage(msgId, mPreferences);
				Logger.info(TAG, "publishAckMsg() -->msgInfo: " + msgInfo);
				// With no cached entry, a new object is appended, stamped with the current time as
				// arriveTime and the message ttl as overdueTime.
				if (msgInfo == null)
				{ // 没有当前消息的缓存--->新消息
					boolean isEmpty = false;
					// The exact text "[]" is the empty state written by the default or by
					// updateAckCache; any other stored value is taken to end in ']'.
					if ("[]".equals(preferenceMsg.toString()))
						isEmpty = true;
					resultMsg.append("{").append("\"msgId\":" + msgId)
							.append(",\"overdueTime\":" + overdueTime)
							.append(",\"resultCode\":" + ackType)
							.append(",\"arriveTime\":" + System.currentTimeMillis()).append("}");

					// Appending is done as text: the final ']' is cut and ",{new}]" added, so
					// "[{A}]" becomes "[{A},{new}]" without parsing the array.
					if (isEmpty)
						mPreferences.putString(
								"cn21_push_prefernce_ACK",
								"[" + resultMsg.toString() + "]");
					else
						mPreferences.putString("cn21_push_prefernce_ACK", preferenceMsg.deleteCharAt(
								preferenceMsg.length() - 1).toString()
								+ "," + resultMsg.toString() + "]");

					Logger.info(TAG, "重新设置后本地消息缓存: " + mPreferences.getString("cn21_push_prefernce_ACK", "[]"));
				}
				else
					// 类似恢复过期消息的--->原来消息
					updateAckCache(mPreferences, msgInfo, ackType);
			}
			catch (Exception e)
			{
				// Publish and cache failures both land here and are only logged; nothing is
				// retried.
				Logger.info(TAG, "publishAckMsg() exception: " + Logger.getStackTrace(e));
				Logger.logException(TAG, "publishAckMsg", e);
			}
		}
	}

	/**
	 * 对本地的消息进行更新
	 * 
	 * @param mPreferences
	 * @param msgInfo
	 * @param ackType
	 */
	private static void updateAckCache(PreferenceStore mPreferences, CachedMessage msgInfo, int ackType)
	{
		// Rebuilds the whole array: each stored entry is either dropped as expired or
		// re-serialised, and the result replaces the stored string.
		String originData = mPreferences.getString("cn21_push_prefernce_ACK", "[]");

		try
		{
			JSONArray cacheArray = new JSONArray(originData);
			int length = cacheArray.length();
			StringBuilder ackResultBuilder = new StringBuilder();
			for (int i = 0; i < length; i++)
			{
				JSONObject entry = cacheArray.getJSONObject(i);
				int resultCode = entry.optInt("resultCode", -1);
				long msgId = entry.optLong("msgId", -1);
				long arriveTime = entry.optLong("arriveTime", -1);
				long overTime = entry.optLong("overdueTime", -1);
				// overdueTime is in seconds and arriveTime in milliseconds, so age is first cut to
				// whole seconds. Example: arriveTime 12,500 ms ago gives age 12; with overdueTime
				// 10 the entry is dropped, with 12 or more it is kept.
				if (overTime < (System.currentTimeMillis() - arriveTime) / 1000)
				{
					Logger.info(TAG, "clearCache() --> 这条消息过期 -->msgId:" + msgId);
				}
				else
				{
					Logger.info(TAG, "clearCache() --> 这条消息没有过期  -->msgId:" + msgId);
					// Only the entry for this message takes the new ackType; its arriveTime and
					// overdueTime are carried over, so a second ack does not extend its life.
					if (msgInfo.msgId == msgId)
					{
						Logger.info(TAG, "setCache() --> the message is not overTime -->msgId:" + msgId);

						String eachMsg = new StringBuilder().append("{\"msgId\":")
								.append(msgId).append(",\"overdueTime\":")
								.append(overTime).append(",\"resultCode\":")
								.append(ackType).append(",\"arriveTime\":")
								.append(arriveTime).append("}").toString();

						ackResultBuilder.append(eachMsg).append(",");
					}
					else
					{
						// Other live entries are written back with their own resultCode unchanged.
						String eachMsg = new StringBuilder().append("{\"msgId\":")
								.append(msgId).append(",\"overdueTime\":")
								.append(overTime).append(",\"resultCode\":")
								.append(resultCode).append(",\"arriveTime\":")
								.append(arriveTime).append("}").toString();
						Logger.info(TAG, "setCache() 替换上次ack结果码--> 上次结果码：" + ackType + "本次结果码：" + resultCode);

						ackResultBuilder.append(eachMsg).append(",");
					}
				}
			}

			// If every entry expired or the array was empty, "[]" is stored, the text publishAck
			// recognises as the empty state.
			if (ackResultBuilder.length() == 0)
			{
				Logger.info(TAG, "setCache() --> there is no message local");
				mPreferences.putString("cn21_push_prefernce_ACK", "[]");
			}
			else
			{
				// Drops the trailing comma the loop leaves after the last entry.
				ackResultBuilder.deleteCharAt(ackResultBuilder.length() - 1);
				mPreferences.putString("cn21_push_prefernce_ACK", "[" + ackResultBuilder.toString() + "]");
				Logger.info(TAG, "setCache() --> 重新设置后本地消息缓存:" + ackResultBuilder.toString());
			}
		}
		catch (JSONException ex)
		{
			Logger.info(
					TAG,
					new StringBuilder().append("anay-json-setCache() --> ").append(ex).toString() != null ? ex.getMessage() : "");
			Logger.logException(TAG, "setCache", ex);
		}
	}

}
