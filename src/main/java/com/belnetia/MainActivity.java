/*
 * Full-screen activity that plays video on a SurfaceView and exposes itself through static fields.
 * onCreate hides the navigation bar and gives the surface holder to VideoManager, and onResume
 * gives it again. Other code can show or hide a black cover view by sending SHOW_BLACK or
 * HIDE_BLACK to mHandler, and can close the screen with gotoDeskTop. testSsp feeds a built-in
 * sample ad task to TaskManager after a delay.
 */
package com.belnetia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belnetia.capabilities.mqtt.TaskManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.Constant;
import com.belnetia.util.GsonUtil;
import com.google.gson.JsonObject;

public class MainActivity extends Activity {
    private SurfaceHolder mHolder;
    /**
     * Set in onCreate and null until then; the static fields let code without a reference to the
     * activity reach its views.
     */
    public static SurfaceView mSurfaceView;
    public static View mShader;
    public static MainActivity mActivity;
    /**
     * Built while the class is being set up, so it is bound to the looper of the thread that first
     * loads MainActivity. Messages must not arrive before onCreate has set mShader.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes other than HIDE_BLACK and SHOW_BLACK are ignored.
            switch (msg.what) {
                case Constant.HIDE_BLACK:
                    mShader.setVisibility(View.GONE);
                    break;
                case Constant.SHOW_BLACK:
                    mShader.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity = this;

        mShader = findViewById(R.id.shader);
        hideBottomUIMenu();
        mSurfaceView = findViewById(R.id.surfaceView);
        mHolder = mSurfaceView.getHolder();
        VideoManager.getInstance().initPlayer(mHolder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground puts this surface's holder back into VideoManager.
        VideoManager.getInstance().mHolder = mHolder;
    }

    /**
     * 隐藏虚拟按键
     */
    protected void hideBottomUIMenu() {
        Window window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The immersive flag keeps the navigation bar hidden until the user swipes in from the
        // screen edge.
        attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        window.setAttributes(attributes);
    }

    /**
     * Does nothing if no MainActivity has been created; mActivity is not cleared after finish.
     */
    public static void gotoDeskTop() {
        if(mActivity!=null){
            mActivity.finish();
        }
    }

    /**
     * A background thread waits 10 s (1000*10 ms), then parses the sample task below with Gson and
     * passes it to TaskManager for download.
     */
    public static void testSsp(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000*10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Sample task of type 28 whose list holds six entries, each with id, adtime,
                // playPeriod, priority and url.
                String s="{\"date\":\"2020-06-16\",\"taskId\":524081,\"time\":1575893353953,\"type\":28,\"list\":[{\"id\":123,\"adtime\":30,\"playPeriod\":\"NULL\",\"priority\":-1,\"url\":\"http://cdn.media-host.example/2159/1/T2/11910.mp4\"},{\"id\":124,\"adtime\":15,\"playPeriod\":\"9:00-11:00,13:00-21:00\",\"priority\":-1,\"url\":\"http://cdn.media-host.example/2159/1/T2/11734.mp4\"},{\"id\":124,\"adtime\":15,\"playPeriod\":\"9:00-11:00,13:00-21:00\",\"priority\":-1,\"url\":\"http://cdn.media-host.example/2159/1/T2/11888.mp4\"},{\"id\":124,\"adtime\":30,\"playPeriod\":\"9:00-11:00,13:00-21:00\",\"priority\":-1,\"url\":\"http://cdn.media-host.example/2159/1/T2/11563.mp4\"},{\"id\":124,\"adtime\":15,\"playPeriod\":\"9:00-11:00,13:00-21:00\",\"priority\":-1,\"url\":\"http://cdn.media-host.example/2159/1/T2/11912.mp4\"},{\"id\":124,\"adtime\":15,\"playPeriod\":\"9:00-11:00,13:00-21:00\",\"priority\":-1,\"url\":\"http://cdn.media-host.example/2159/1/T2/11734.mp4\"}]}";
                new TaskManager().downLoadAdvertising(GsonUtil.mGson.fromJson(s, JsonObject.class));
            }
        }).start();
    }
}
