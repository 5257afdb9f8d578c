/*
 * Runs one MQTT link to the cloud per process. connect builds an async client for the broker
 * picked by mServerType. Every connection, first or automatic, resubscribes, opens the heartbeat
 * timer and queues a device report. Each arriving payload is queued for doTask, which dispatches
 * by type to TaskManager, SettingManager, VideoManager or BlueToothUtils and answers through
 * sendMsg. mClient is the shared state: connect, switchServer and disconnect change it under the
 * object lock, while sendMsg and the Paho callbacks read it without locking. Set the server type
 * before the first connect; switchServer later reconnects only when a client exists.
 */
package com.belnetia.capabilities.mqtt;

import android.util.Log;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.Constant;
import com.belnetia.global.DseeAppliction;
import com.belnetia.global.TaskConstant;
import com.belnetia.model.Video;
import com.belnetia.util.BlueToothUtils;
import com.belnetia.util.ShellUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云端任务 (MQTT)
 * Connects to the broker of the current server type with DseeAppliction.AP_NAME as the client id,
 * takes tasks from "device/<AP_NAME>/task" and publishes every report on "device/<AP_NAME>/report".
 * Tasks run one after another on one worker thread, never on the client's callback thread,
 * because downloads sleep and retry.
 */
public class MQTTManager {
    private static final String TAG = "MQTTManager";

    /**
     * 服务器类型 -> 服务器地址, by host name: 0 国内, 1 新加坡, 2 欧洲 (the regions of Constant's log
     * addresses). Any other type uses type 0.
     */
    private static final String[] BROKER_HOSTS = {
            "api.holovendor.example",
            "api-sg.holovendor.example",
            "api-eu.holovendor.example"};
    private static final int BROKER_PORT = 1883;

    /** 心跳与播放错误的上报类型 (1 设备信息, 5 shader, 8 蓝牙列表 are TaskManager's) */
    private static final int REPORT_HEARTBEAT = 2;
    private static final int REPORT_PLAY_ERROR = 3;

    /**
     * Used for the task subscription and for every publish; QoS 1 means at-least-once delivery.
     */
    private static final int QOS = 1;

    /**
     * Volatile so the double-checked lock never publishes a half-built instance.
     */
    private static volatile MQTTManager mInstance;

    /**
     * Touched only from the worker thread, by the connect-time device report and by doTask.
     */
    private final TaskManager mTaskManager = new TaskManager();
    /**
     * Single thread, so tasks and device reports run in arrival order, and a slow task holds back
     * those queued after it.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Null when no client exists, else the client that is connecting, connected or retrying;
     * volatile because sendMsg and the callbacks read it outside the lock.
     */
    private volatile MqttAsyncClient mClient;
    private int mServerType = 0;

    private MQTTManager() {
    }

    public static MQTTManager getInstance() {
        // The outer check skips the lock once the instance is set; the inner one stops two threads
        // that both saw null from building two managers.
        if (mInstance == null) {
            synchronized (MQTTManager.class) {
                if (mInstance == null) {
                    mInstance = new MQTTManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 选择服务器，不连接
     */
    public synchronized void setServerType(int type) {
        // Takes effect at the next connect; there is no range check here, and getBrokerUri falls
        // back for bad values.
        mServerType = type;
    }

    /**
     * 切换服务器：已连接时断开旧服务器，连接新服务器
     */
    public synchronized void switchServer(int type) {
        if (type == mServerType) {
            return;
        }
        setServerType(type);
        // With no client, the new type just waits for a later connect. The nested calls reenter
        // this object's lock, so no other connect or disconnect can run between them.
        if (mClient != null) {
            disconnect();
            connect();
        }
    }

    private String getBrokerUri() {
        String host = (mServerType >= 0 && mServerType < BROKER_HOSTS.length) ? BROKER_HOSTS[mServerType] : BROKER_HOSTS[0];
        return "tcp://" + host + ":" + BROKER_PORT;
    }

    private String getTaskTopic() {
        return "device/" + DseeAppliction.AP_NAME + "/task";
    }

    private String getReportTopic() {
        return "device/" + DseeAppliction.AP_NAME + "/report";
    }

    public synchronized void connect() {
        // A non-null client may still be connecting or retrying inside Paho, so a second call must
        // not start another connection under the same client id.
        if (mClient != null) {
            Log.d(TAG, "already connected or connecting");
            return;
        }
        try {
            String uri = getBrokerUri();
            Log.d(TAG, "connect " + uri + " as " + DseeAppliction.AP_NAME);
            final MqttAsyncClient client = new MqttAsyncClient(uri, DseeAppliction.AP_NAME, new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Called after the first connect and after each automatic reconnect, so
                    // onConnected runs whenever the link comes back.
                    onConnected(client, serverURI);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.d(TAG, "connection lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The payload is only queued, so Paho's callback thread returns at once; the
                    // topic is not checked because only the task topic is subscribed.
                    onTask(new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session forgets subscriptions on every connect, which is why onConnected
            // subscribes again each time.
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            // Seconds: abandon a connect attempt after 10, and ping the broker after 60 idle.
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(60);
            // Set before connect starts so that onFailure's identity check matches this client,
            // and so that disconnect can stop its retry by clearing the field.
            mClient = client;
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "connect failed: " + exception);
                    // Paho retries only a lost connection, not a failed first connect: start its retry cycle
                    try {
                        // Skipped when disconnect or a server switch has already cleared or
                        // replaced this client.
                        if (mClient == client) client.reconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "reconnect error: " + e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "connect error: " + e);
            // Cleared so that the guard at the top lets the next connect try again.
            mClient = null;
        }
    }

    /** 连接成功(含自动重连)：订阅任务主题，开心跳，上报设备信息 */
    private void onConnected(MqttAsyncClient client, String serverURI) {
        Log.d(TAG, "connected to " + serverURI);
        try {
            // A failed subscribe is only logged; no tasks arrive until a later reconnect
            // subscribes again.
            client.subscribe(getTaskTopic(), QOS);
        } catch (Exception e) {
            Log.e(TAG, "subscribe error: " + e);
        }
        TimerManager.getInstance().openHeartbeatTimer();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Queued on the worker so this report is ordered with the tasks; null is passed
                // where doTask passes the task.
                sendMsg(mTaskManager.getDeviceInfo(null));
            }
        });
    }

    public synchronized void disconnect() {
        // Runs before the null check, so a call with no client still closes the heartbeat timer.
        TimerManager.getInstance().closeHeartbeatTimer();
        MqttAsyncClient client = mClient;
        // Cleared before the slow shutdown, so sendMsg drops reports at once and a pending
        // onFailure does not retry this client.
        mClient = null;
        if (client == null) {
            return;
        }
        try {
            // Waits up to 1000 ms for in-flight work to finish, then up to 2000 ms for the
            // disconnect; failures are only logged, so close still runs.
            client.disconnectForcibly(1000, 2000);
        } catch (Exception e) {
            Log.d(TAG, "disconnect: " + e);
        }
        try {
            client.close(true);
        } catch (Exception e) {
            Log.d(TAG, "close: " + e);
        }
        Log.d(TAG, "disconnected");
    }

    /**
     * 发布到设备的上报主题；未连接时丢弃。Logs through Log only: LogUtils sends its error lines here.
     */
    public void sendMsg(String text) {
        // Read once into a local because disconnect can clear the field on another thread between
        // the check and the publish.
        MqttAsyncClient client = mClient;
        // Also false while Paho reconnects automatically, so reports from that window are lost
        // rather than queued.
        if (client == null || !client.isConnected()) {
            Log.w(TAG, "not connected, dropped: " + text);
            return;
        }
        try {
            client.publish(getReportTopic(), text.getBytes(StandardCharsets.UTF_8), QOS, false);
        } catch (Exception e) {
            Log.w(TAG, "publish error " + e + ", dropped: " + text);
        }
    }

    /**
     * Copies type and an optional taskId: {"type":7,"taskId":"a1"} gives
     * {"type":7,"taskId":"a1","deviceSn":AP_NAME,"result":"done"}.
     */
    private JsonObject getTaskInfo(JsonObject task, String result) {
        JsonObject obj = new JsonObject();
        obj.add("type", task.get("type"));
        if (task.has("taskId")) {
            obj.add("taskId", task.get("taskId"));
        }
        obj.addProperty("deviceSn", DseeAppliction.AP_NAME);
        obj.addProperty("result", result);
        return obj;
    }

    public String getTaskDoneInfo(JsonObject task) {
        return getTaskInfo(task, "done").toString();
    }

    public String getTaskErrorInfo(JsonObject task) {
        return getTaskInfo(task, "error").toString();
    }

    public void uploadHeartBeat(String cpu, String memory, String flow, String mac, String temperature) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", REPORT_HEARTBEAT);
        obj.addProperty("deviceSn", DseeAppliction.AP_NAME);
        obj.addProperty("cpu", cpu);
        obj.addProperty("memory", memory);
        obj.addProperty("flow", flow);
        obj.addProperty("mac", mac);
        obj.addProperty("temperature", temperature);
        sendMsg(obj.toString());
    }

    /**
     * video must be non-null; its id is -1 when no cloud id was set.
     */
    public void uploadPlayError(Video video, String reason) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", REPORT_PLAY_ERROR);
        obj.addProperty("deviceSn", DseeAppliction.AP_NAME);
        obj.addProperty("name", video.getName());
        obj.addProperty("id", video.getId());
        obj.addProperty("reason", reason);
        sendMsg(obj.toString());
    }

    /** 收到任务：交给工作线程按顺序执行 */
    private void onTask(final String text) {
        Log.d(TAG, "task: " + text);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject task;
                try {
                    // Parsed on the worker. Text that is not a JSON object is logged and dropped
                    // with no report, since there is no type or taskId to answer with.
                    task = JsonParser.parseString(text).getAsJsonObject();
                } catch (Exception e) {
                    Log.w(TAG, "not a task: " + text);
                    return;
                }
                try {
                    // Any exception, including a missing or non-numeric field, becomes an error
                    // report echoing the task's type and taskId.
                    doTask(task);
                } catch (Exception e) {
                    Log.e(TAG, "task error: " + e);
                    e.printStackTrace();
                    sendMsg(getTaskErrorInfo(task));
                }
            }
        });
    }

    private int getInt(JsonObject task, String key) {
        // A missing key makes get return null and this line throw, as does a non-numeric value;
        // onTask reports both as errors.
        return task.get(key).getAsInt();
    }

    /**
     * Tasks whose TaskManager method reports (download, software update, advertising order) and
     * tasks answered with their data send nothing more; the others send a done report.
     */
    private void doTask(JsonObject task) {
        JsonElement type = task.get("type");
        // No report at all here, unlike a bad field, which reaches an error report through onTask.
        if (type == null) {
            Log.w(TAG, "task without type ignored");
            return;
        }
        // A non-numeric type throws from getAsInt and is reported as an error.
        switch (type.getAsInt()) {
            case TaskConstant.DownloadTask:
                mTaskManager.downloadVideo(task);
                return;
            case TaskConstant.SoftwareUpdateTask:
                mTaskManager.updateSoftware(task);
                return;
            case TaskConstant.DOWNLOAD_ORDER_TASK:
                mTaskManager.downLoadAdvertising(task);
                return;
            case TaskConstant.UploadListTask:
                sendMsg(mTaskManager.getDeviceInfo(task));
                return;
            case TaskConstant.UploadShaderTask:
                sendMsg(mTaskManager.getShaderInfo());
                return;
            case TaskConstant.READ_CURRENT_BT_LIST:
                BlueToothUtils.getInstance().searchBt();
                sendMsg(mTaskManager.getBtList());
                return;
            case TaskConstant.READ_USE_LIST_INDEX:
                JsonObject info = getTaskInfo(task, "done");
                info.addProperty("currentlistindex", VideoManager.useListIndex);
                sendMsg(info.toString());
                return;
            case TaskConstant.SWITCH_AP_MODE:
                // 报告先发：AP 模式下断开云端
                sendMsg(getTaskDoneInfo(task));
                SettingManager.getInstance().staToAp(true);
                return;
            case TaskConstant.DEVICES_RESTART:
                // Reported before the command runs, because after a device restart nothing in this
                // task can send.
                sendMsg(getTaskDoneInfo(task));
                ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                return;
            case TaskConstant.BeginTask:
                SettingManager.getInstance().switchDevice(1);
                break;
            case TaskConstant.EndTask:
                SettingManager.getInstance().switchDevice(0);
                break;
            case TaskConstant.UpdateListTask:
                mTaskManager.updatePlayList(task);
                break;
            case TaskConstant.TimingTask:
                mTaskManager.openTimer(task);
                break;
            case TaskConstant.EmptyListTask:
                VideoManager.getInstance().clearPlayList();
                break;
            case TaskConstant.CancelTimingTask:
                SettingManager.getInstance().closeTimer();
                break;
            case TaskConstant.SetShaderTask:
                mTaskManager.setShaderInfo(task);
                break;
            case TaskConstant.PlayVideoTask:
                mTaskManager.setPlayVideo(task);
                break;
            case TaskConstant.PauseTask:
                mTaskManager.setPauseOrContinue(task);
                break;
            case TaskConstant.RemoveTask:
                mTaskManager.removeFile(task);
                break;
            case TaskConstant.SET_BT_CONNECT:
                // A missing address or playlistName throws, as in getInt, and becomes an error
                // report.
                BlueToothUtils.getInstance().collect(task.get("address").getAsString());
                break;
            case TaskConstant.DELETE_PLAY_LIST:
                VideoManager.getInstance().deletePlayList(task.get("playlistName").getAsString());
                break;
            case TaskConstant.USE_PLAY_LIST:
                VideoManager.getInstance().usePlayList(task.get("playlistName").getAsString());
                break;
            case TaskConstant.OPEN_AD_SWITCH:
                // Only 1 turns the mode on; any other number turns it off.
                VideoManager.getInstance().setAdvertisingMode(getInt(task, "adver") == 1);
                break;
            case TaskConstant.SET_MATERIAL_INTERVAL:
                SettingManager.getInstance().setSwitchInterval(getInt(task, "switchTime"));
                break;
            case TaskConstant.SET_MOTOR_SPEED:
                SettingManager.getInstance().setDeviceSpeed(getInt(task, "motorspeed"));
                break;
            case TaskConstant.SET_REMOTE_CONTROL_SWITCH:
                SettingManager.getInstance().setRemoteControlSwitch(getInt(task, "rc"));
                break;
            case TaskConstant.SET_MOTOR_EMERGENCY_STOP:
                SettingManager.getInstance().setMotorEmergencySwitch(getInt(task, "secure"));
                break;
            case TaskConstant.SWITCH_MASTER_OR_SLAVE:
                // 1 selects main mode; any other value, 0 or 2 alike, selects slave mode.
                if (getInt(task, "master") == 1) {
                    SettingManager.getInstance().setMainMode();
                } else {
                    SettingManager.getInstance().setSlaveMode();
                }
                break;
            default:
                // Unknown types get neither a done nor an error report.
                Log.w(TAG, "unknown task type ignored: " + type);
                return;
        }
        // Reached only by the break cases, after their call returned without throwing.
        sendMsg(getTaskDoneInfo(task));
    }
}
