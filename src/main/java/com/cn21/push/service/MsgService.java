/*
 * Short-lived service that takes one pushed message per start and either hands it to
 * NewPushServiceManager or shows it as a notification. onStartCommand reads the "pubId" and "data"
 * extras, acts only when pubId equals AppConstants.appId, and stops the service after every
 * command. On Android O and above, onCreate first creates the "<appId>_21cnpush" notification
 * channel and enters the foreground; showNotification posts to that same channel.
 */
package com.cn21.push.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.R;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.Logger;
import com.cn21.push.receiver.PushNotificationReceiver;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MsgService 
 * @Description: 后台服务
 */
public class MsgService extends Service
{
	public static final String TAG = MsgService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
        // Failures in channel creation or startForeground are swallowed, so the service carries on
        // as a plain background service.
        if(DeviceInfo.isOreoOrAbove()){
			try{

				String channelId= AppConstants.appId + "_21cnpush";
				NotificationChannel channel = new NotificationChannel(channelId,
						"pushService", NotificationManager.IMPORTANCE_HIGH);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);

				Notification notification = new Notification.Builder(getApplicationContext(),channelId).build();
				// Id 1 is not the one showNotification uses, as this notification goes when the
				// service stops.
				startForeground(1, notification);
			}catch (Exception ex){
			}
		}
        Logger.info(TAG, "MsgService ----> onCreate():" + getApplication().getPackageName());
    }
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		long pubId = intent.getLongExtra("pubId",0);
		String data = intent.getStringExtra("data");
		
		int dispatch = -1;
		
		Logger.info(TAG, "onStartCommand() :" + getApplication().getPackageName());
		try 
		{
			JSONObject result = new JSONObject(data);
			// optInt gives 0 when dispatch is absent, so such a message counts as dispatch 0;
			// dispatch stays -1 only when data does not parse as JSON.
			dispatch =  result.optInt("dispatch");
		} 
		catch (JSONException e) 
		{
			Logger.logException(TAG, "onStartCommand", e);
		}

		Logger.info(TAG, "MsgService ----> onStartCommand():" + getApplication().getPackageName()  + "  dispatch : " + dispatch);
		// Messages carrying another appId are dropped silently.
		if (dispatch != -1 && pubId == AppConstants.appId)
		{
			if (dispatch == 0)
			{
				// Dispatch 0 goes to the app as a normal message; any other value, e.g. 1, is
				// shown as a notification.
				NewPushServiceManager.getInstance().setDataResponse(data, NewPushServiceManager.PUSH_NORMAL_MESSAGE);
			}
			else 
			{
				this.showNotification(this.getApplicationContext(), data);
			}
		}
		
		// The service stops after every command and returns START_NOT_STICKY, so the system does
		// not restart it with a null intent after killing it.
		this.stopSelf();

		return START_NOT_STICKY;
	}
	
	private void showNotification(Context context, String data) 
	{
		Logger.info(TAG, "showNotify： " + data);
		try 
		{
			JSONObject result = new JSONObject(data);
			// optString yields an empty string for a missing field, so the notification may show a
			// blank title or text.
			String title = result.optString("title");
			String message = result.optString("content");

			Intent intent = new Intent(context, PushNotificationReceiver.class);
			// Request code 0 and the same intent are reused each time, and FLAG_CANCEL_CURRENT
			// cancels the earlier PendingIntent, so only the latest notification's tap action
			// stays valid.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context,
					0, intent , PendingIntent.FLAG_CANCEL_CURRENT);

			// From O on, a notification needs the channel that onCreate made.
			Notification.Builder builder = (DeviceInfo.isOreoOrAbove()
					? new Notification.Builder(context, AppConstants.appId + "_21cnpush")
					: new Notification.Builder(context))
					.setTicker(title)
					.setSmallIcon(R.drawable.cn21_push_notify_icon)
					.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(contentIntent)
					.setAutoCancel(true);

			Notification notification = null;
			// build() exists from Jelly Bean on; older releases fall back to getNotification().
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				notification = builder.build();
			else
				notification = builder.getNotification();

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 3 replaces any earlier push notification rather than stacking a new one, and is apart
			// from the foreground notification (id 1), which goes when this service stops.
			nm.notify(3, notification);  
		} 
		catch (JSONException e) 
		{
			ThrowableExtension.printStackTrace(e);
			Logger.info(TAG, "showNotify error!");
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Logger.info(TAG, "MsgService ---->  onDestroy()" + getApplication().getPackageName());
	}

}
