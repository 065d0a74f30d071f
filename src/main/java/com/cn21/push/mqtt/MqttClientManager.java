/*
 * Owns the process's single MQTT connection through a lazily created singleton. start checks the
 * current connection, the network, an in-flight flag and a retry budget. It then fetches server
 * info with ServerInfoTask on an executor, and when that returns, connect replaces any previous
 * client with a new MqttAsyncClient built from that info. A repeating alarm sends a KEEP_ALIVE
 * intent to NewPushMsgService every five minutes, and keepAlive restarts the flow whenever no
 * connected client exists. Incoming messages are passed to MessageHandler along with the current
 * client so acks can be published. The connecting flag and retryCount are shared by start, stop
 * and the asynchronous callbacks.
 */
package com.cn21.push.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.task.ServerInfoTask;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.Logger;
import com.cn21.push.util.MqttUrlUtil;
import com.cn21.push.util.NetworkUtil;
import com.cn21.push.model.RegisterInfo;
import com.cn21.push.service.NewPushMsgService;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientManager {
    String tag = "MqttAsyncClientManger";
    /**
     * Created on first getInstance call and reused afterwards.
     */
    private static MqttClientManager instance = null;

    private MqttAsyncClient client = null;
    private Context context;
    /**
     * Set to true when start launches ServerInfoTask, and cleared when the connect succeeds or
     * fails, when setup throws, or when the server info comes back null. While it is true, start
     * makes no new attempt.
     */
    private boolean connecting;

    /** 保存一个本地最大的尝试次数，防止出现无限重接的现象 */
    private int maxRetryTimes = 10;

    /** 重试次数，在连接成功后清零 */
    private int retryCount = 0;
    
    /** MQTT的连接超时  */
    private int timeoutSeconds = 60;

    private MqttClientManager() {

    }

    /** 只初始化一次 */
    public static synchronized MqttClientManager getInstance() {
        /**
         * 当初始化完成后这个判断就会成功
         */
        if (instance != null)
            return instance;
        else {
            // getInstance is synchronized, so concurrent first calls still create a single
            // instance.
            instance = new MqttClientManager();
            return instance;
        }

    }

    /**
     * Lets callers reset or preset the counter that start compares against maxRetryTimes.
     */
    public void setRetryCount(int tryConnectTime) {
        this.retryCount = tryConnectTime;
    }

    /**
     * Returns null between connections, after stop, after a failed connect and after a lost
     * connection.
     */
    public MqttAsyncClient getClient() {
        return client;
    }

    /** 断开完成后关闭该客户端（userContext），释放其资源 */
    private final IMqttActionListener closeOnDisconnected = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            // The client to close is taken from the token's user context, not the client field,
            // because the field has already been replaced or cleared when the disconnect finishes.
            closeClient((MqttAsyncClient) token.getUserContext());
        }

        @Override
        public void onFailure(IMqttToken token, Throwable e) {
            // Closing on failure as well ensures a failed disconnect does not leave the old client
            // open.
            closeClient((MqttAsyncClient) token.getUserContext());
        }
    };

    /** 关闭已断开的客户端，释放其资源 */
    private void closeClient(IMqttAsyncClient old) {
        // A null client is ignored and a close error is only logged, so callers can pass any old
        // client.
        try {
            if (old != null) {
                old.close();
            }
        } catch (MqttException e) {
            Logger.logException(tag, "close", e);
        }
    }

    /** 添加Log，方便查找 */
    private void log(String msg) {
        Logger.debug(tag, msg);
    }

    /**
     * 制作连接
     * 
     * @param context
     * @param data 服务器返回的连接信息
     */
    private synchronized void connect(final Context context, RegisterInfo data) {
        // A null data is ignored. A non-null data must have a non-null server, because the log
        // line below already reads its fields.
        if (data != null) {
            log("connect() --> mqttAsyncClient--Connecting... context：" + context
                    + "  openId：" + data.openId + "  ip:"
                    + data.server.ip + "  port:" + data.server.port
                    + "  user:" + data.server.user + "  password:***"
                    + "  keepAliveInterval:"
                    + data.keepAliveInterval);

            try {
                // With in-memory persistence, in-flight message state does not survive a process
                // restart.
                MemoryPersistence persistence = new MemoryPersistence();
                // 已有客户端时先断开并关闭，再丢弃
                if (client != null) {
                    try {
                    	// The old client is passed as user context so that closeOnDisconnected
                    	// closes that exact instance once the asynchronous disconnect ends.
                    	client.disconnect(client, closeOnDisconnected);
                    } catch (Exception e) {
                        // 未连接的客户端直接关闭
                        closeClient(client);
                    }

                    client = null;
                }

                // The MQTT client id is data.openId, and the broker URI is built from the returned
                // server ip and port.
                client = new MqttAsyncClient(MqttUrlUtil.buildServerUri(data.server.ip, data.server.port),
                        data.openId, persistence);

                // mqtt异步通信连接属性
                MqttConnectOptions options = new MqttConnectOptions();
                // 关闭自动重连
                options.setAutomaticReconnect(false);
                options.setUserName(data.server.user);//服务器返回
                
                // Any exception during option setup, including from decoding, reaches the catch
                // blocks below, which clear connecting so a later start can try again.
                String password=MqttUrlUtil.decodePassword(data.server.password);
                options.setPassword(password.toCharArray());//服务器返回
                
                // 设置连接的心跳时间
                options.setKeepAliveInterval(data.keepAliveInterval);//服务器返回
                // The call returns at once and its result arrives on this listener. On success,
                // connecting and the retry count are cleared, so a later failure starts with a
                // fresh budget of attempts.
                client.connect(options, null, new IMqttActionListener() {//一个token--IMqttActionListener()来接收这个调用的结果
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        log("connect onSuccess");
                        connecting = false;
                        retryCount = 0;
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    	System.out.println("错误判断30");
                        connecting = false;
                        // The failed client is closed through its token and the field is cleared,
                        // so keepAlive sees no client and can start again, subject to the retry
                        // budget.
                        closeClient(asyncActionToken.getClient());
                        client = null;
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(exception);
                        log("connect onFailure:" + exception.getMessage());
                    }
                });

                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        // Clearing client lets the next keepAlive see the link as down and start
                        // again; the lost client is closed first.
                        closeClient(client);
                        client = null;
                        log("connectionLost() -->  与Mqtt服务器链接丢失------Log--->\n" + Log.getStackTraceString(cause));
                    }

                    @Override
                    public void messageArrived(String mPubId, MqttMessage msg) {
                        Logger.debug(tag,
                                "messageArrived()--------------有推送消息到达-------------");
                        // Messages that arrive after the client field has been cleared are
                        // skipped, since MessageHandler needs a client to publish acks.
                        if (getClient() != null) {
                            MessageHandler.handleMessage(mPubId, msg, context, getClient());
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken iToken) {
                        log("deliveryComplete() --> " + iToken.getMessageId());
                    }
                });

            } catch (MqttException e) {
            	 Logger.logException(tag, "connect", e);
                log(Log.getStackTraceString(e));
                // Clearing connecting on any setup error lets the next start make a new attempt.
                connecting = false;
            } catch (Exception e) {
            	 Logger.logException(tag, "connect",
                         e);
                log(Log.getStackTraceString(e));
                connecting = false;
            }
        }
        
    }

    /**
     * 开始连接
     */
    public synchronized void start(Context context) {
        // The context is kept for ServerInfoTask, and the context passed in is the one connect and
        // the message callback later use.
        this.context = context;

        log("start() > 开始尝试连接Mqtt服务器openid : "
                + ((null != client) ? client.getClientId() + "client对象不为空" : ""));

        String model = Build.MODEL;
        // 已经连接时，部分机型先断开并丢弃client
        if (client != null && client.isConnected()) {
            log("Attempt to start connection that is already active，与Mqtt服务器连接中");
            // Models are matched by substring of Build.MODEL. Only on these models is a live
            // connection torn down here: the client is dropped and no new attempt is made in this
            // call, so the next keepAlive reconnects. On other models a connected client is left
            // as it is.
            if (model.indexOf("SM-G9009D") != -1
                    || model.indexOf("HUAWEI CRR") != -1
                    || model.indexOf("SM-G9350") != -1
                    || model.indexOf("HUAWEI MT7") != -1) {
                try {
                    log("---start() >>>>0");
                    client.disconnect(client, closeOnDisconnected);
                } catch (MqttException e) {
                    log("start()，与Mqtt服务器断开异常:" + (e != null ? e
                            .getMessage() : ""));
                    Logger.logException(tag, "start", e);
                }
                client = null;
            }

        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            log("network disconnection can't start mqtt server，网络不可用");
        } else if (connecting) {
            log("connecting please try later， 已在尝试连接");

        } else if (this.retryCount > maxRetryTimes) {
            // retryCount starts at 0 and each attempt raises it, so attempts run with counts 1
            // through 11. The twelfth call sees 11 > 10 and stops.
            log("More than the largest number of reconnection ，尝试连接次数大于10");
            // 尝试了n次都连接失败，直接stop，并关闭心跳闹钟
            stopKeepAlives(context);
            // Cancelling the alarm ends the periodic KEEP_ALIVE intents. stop also resets
            // retryCount to 0, so a later explicit start gets a full budget again.
            stop();

        } else {
            // The attempt is counted before it runs, so a fetch that never connects still uses up
            // budget. Only a successful connect or stop resets the count.
            ++this.retryCount;
            this.connecting = true;
            log("-----开始获取Mqtt服务器信息 ----");
            ServerInfoTask task=new ServerInfoTask(this.context,AppConstants.appId,
            		AppConstants.appSecret, new ServerInfoTask.ServerInfoCallback()  {
                @Override
                public void onServerInfo(RegisterInfo result) {
                    if (result != null) {
                        // connect runs with start's context once the task returns. A null result
                        // means no server info was obtained, so the task only clears connecting,
                        // leaving a later start to retry.
                        connect(context, result);
                    } else {
                        //获取服务器信息失败
                        connecting = false;
                    }
                }
            });
            // The fetch runs on the shared limited executor rather than on the caller's thread,
            // and the alarm is armed without waiting for its result.
            task.executeOnExecutor(NewPushServiceManager.LIMITED_TASK_EXECUTOR);
            //开启闹钟
            startKeepAlives(context);
        }
    }

    /**
     * 开启心跳闹钟
     */
    private void startKeepAlives(Context context) {
        log("startKeepAlives()");
        // The current alarm is cancelled first, so repeated starts leave a single schedule.
        stopKeepAlives(context);
        // The alarm period is in ms: 300000 = 5 × 60 × 1000.
        long inter = 300000L;//5分钟
        Intent broadcastIntent = new Intent();
        broadcastIntent.setClass(context, NewPushMsgService.class);
        broadcastIntent.setAction("cn21Push.KEEP_ALIVE");
        // stopKeepAlives must build the same intent, action and request code, or cancel will not
        // match this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                broadcastIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. The first intent fires one period from now and then
        // repeats once each period.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + inter, inter, pendingIntent);
    }

    /**
     * 关闭心跳闹钟
     */
    private void stopKeepAlives(Context context) {
        log("stopKeepAlives()");
        // 服务发出通知的类型为KEEP_ALIVE
        Intent broadcastIntent = new Intent();
        broadcastIntent.setClass(context, NewPushMsgService.class);
        broadcastIntent.setAction("cn21Push.KEEP_ALIVE");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                broadcastIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);// 取消闹钟

    }

    /**
     * 断开连接
     */
    public synchronized void stop() {
        log("stop() --> stop mqtt server");
        // The reset comes first so that a later start has a full retry budget again.
        retryCount = 0;
        // A client that exists but is not connected is only logged and left in place. Only a
        // connected client is disconnected, then closed through closeOnDisconnected, and dropped.
        // stop does not cancel the keep-alive alarm itself.
        if ((client != null) && !client.isConnected()) {
            log("Attempt to stop connection not active.");
        } else if (client != null) {
            try {
                client.disconnect(client, closeOnDisconnected);
            } catch (MqttException e) {
                Logger.logException(tag, "stop", e);
            }
            client = null;
        }
    }

    /**
     * 未连接时重新开始连接
     */
    public synchronized void keepAlive(Context context) {
        log("keepAlive...");
        // Reconnects only when there is no client or it is not connected; start then applies its
        // own network, connecting and retry checks.
        if ((client == null) || !client.isConnected()) {
                log("keepAlive...  > start()");
                start(context);
        }

    }
}
