/*
 * Long-running service that drives the MQTT connection through MqttClientManager. Each start
 * command carries an action handled in handleAction: "cn21Push.BIND" resets the retry count and
 * starts the client, "cn21Push.KEEP_ALIVE" keeps it alive, and "cn21Push.STOP" stops it and the
 * service. While running, the service listens for connectivity changes through an MqttAsynReceiver
 * registered in onCreate and unregistered in onDestroy. onCreate and onStartCommand do nothing
 * while push is disabled or paused in AppConstants.
 */
package com.cn21.push.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.cn21.push.mqtt.MqttClientManager;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.Logger;
import com.cn21.push.receiver.ConnectionChangeReceiver;
import com.cn21.push.receiver.MqttAsynReceiver;

/**
 * 
 * @ClassName: NewPushMsgService
 * @Description: 服务
 * 
 */
public class NewPushMsgService extends Service
{
	public static final String TAG = NewPushMsgService.class.getName();

	/**
	 * 网络改变广播监听器
	 */
	private ConnectionChangeReceiver connectionReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void onCreate()
	{
		super.onCreate();

		logMessage("onCreate()");

		// Returning here also skips registering connectionReceiver, which is why onDestroy checks
		// it for null.
		if (AppConstants.pushDisabled || AppConstants.pushPaused)
		{
			return;
		}

		//开启前台服务 ，提升服务优先级
		if(DeviceInfo.isOreoOrAbove()){
			try{

				String channelId=AppConstants.appId + "_21cnpush";
				NotificationChannel channel = new NotificationChannel(channelId,
						"pushService", NotificationManager.IMPORTANCE_HIGH);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
				logMessage("8.0系统，当前 channelId : " + channelId);

				Notification notification = new Notification.Builder(getApplicationContext(),channelId).build();
				startForeground(1, notification);
			}catch (Exception ex){

			}
		}

		// The receiver is given this service as its context and stays registered until onDestroy.
		connectionReceiver = new MqttAsynReceiver(NewPushMsgService.this);
		registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		logMessage("onDestroy()");

		// The client is only stopped when one exists and is still connected, so a service that
		// never connected skips stop.
		if (MqttClientManager.getInstance().getClient() != null &&
				MqttClientManager.getInstance().getClient().isConnected())
		{
			MqttClientManager.getInstance().stop();
			Logger.warn(TAG, "onDestroy()-->MqttAsyncClientManger-->断开链接");
		}

		Logger.warn(TAG, "被杀死.............");

		// Null when onCreate returned early; unregistering a receiver that was never registered
		// would throw IllegalArgumentException.
		if (connectionReceiver != null)
			this.unregisterReceiver(connectionReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// While disabled or paused, commands are ignored, but START_STICKY still lets the system
		// restart the service.
		if (AppConstants.pushDisabled || AppConstants.pushPaused)
		{
			return START_STICKY;
		}

		logMessage("onStartCommand() -- >  intent=" + intent);

		if (intent != null)
		{
			handleAction(intent);
		}
		else
		{
			// A null intent comes from a START_STICKY restart after the process was killed; with
			// no action to run, the service stops itself.
			stopSelf();
		}

		return START_STICKY;
	}

	private void handleAction(Intent intent)
	{

		Logger.info(TAG, " handleAction : " + intent.getAction());
		// Actions are matched as exact strings; "cn21Push.START" and unknown actions leave the
		// service running without touching the client.
		if ("cn21Push.STOP".equals(intent.getAction()))
		{
			MqttClientManager.getInstance().stop();
			stopSelf();
		}
		else if ("cn21Push.KEEP_ALIVE".equals(intent.getAction()))
		{
			MqttClientManager.getInstance().keepAlive(this);
		}
		else if ("cn21Push.BIND".equals(intent.getAction()))
		{
			//绑定之前，将重连次数置0
			MqttClientManager.getInstance().setRetryCount(0);
			MqttClientManager.getInstance().start(this);
		}
		else if ("cn21Push.START".equals(intent.getAction()))
		{
		}
	}

	private void logMessage(String str)
	{
		Logger.info(TAG, str);
	}

}
