/*
 * Drives MainActivity and VideoManager under Robolectric's paused main looper. useList writes
 * video files and uploads a playlist, openScreen creates the activity and hands its surface to the
 * player, and idle moves looper time forward so starts, completions and delays run. Every shadowed
 * player reports a 10-second video, so idling VIDEO_MILLIS ends one. Because play() also checks
 * real elapsed time, tests sleep 600 ms before each next start.
 */
package com.belnetia.capabilities.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.belnetia.Fresh;
import com.belnetia.MainActivity;
import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.mqtt.TaskManager;
import com.belnetia.global.Constant;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;
import com.belnetia.model.Video;
import com.belnetia.util.Utils;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** The video screen: MainActivity's surface, VideoManager's player, the black cover between videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {
    /**
     * Duration every shadow player reports, set in reset; idling this long after a start lets the
     * current video complete.
     */
    private static final int VIDEO_MILLIS = 10_000;

    @Before
    @After
    public void reset() throws Exception {
        Fresh.app(VideoManager.class); // Utils.getApp(): this test's application and its SharedPreferences
        DseeAppliction.mDevicesState = new DevicesState();
        // Sets the interval to 500 ms, the value that nextVideo's 600 ms real-time sleep is sized
        // to exceed.
        VideoManager.mIntervalTime = 500;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MILLIS, 0));
    }

    /** Files in the video folder and, as an uploaded playlist.txt, the list in use. */
    private static void useList(String text) throws Exception {
        // Each line is name,size,count; the file named in the first field is created so the
        // manager finds it, and the trailing \r\n leaves no empty line, because split drops
        // trailing empty strings.
        for (String line : text.split("\r\n")) {
            File file = new File(Constant.LOAD_VIDEO, line.split(",")[0]);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        VideoManager.getInstance().updatePlayListByName("playlist.txt", text);
    }

    private static void openScreen() {
        // setup takes the activity to resumed; the fake surface holder's callbacks are then called
        // by hand with a 1024 by 1024 surface, so the player gets a surface to draw on.
        Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceHolder holder = MainActivity.mSurfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(MainActivity.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1024, 1024);
        }
    }

    private static void idle(long millis) {
        // Runs every main looper task that falls due within the next millis of looper time; no
        // real time has to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertPlaying(String name) {
        assertEquals(name, VideoManager.getInstance().getCurrentVideoName());
        assertEquals(VideoManager.STATE_PLAY, VideoManager.getInstance().getPlayState());
    }

    /** play() drops a start that comes less than 500 ms (real time) after the last one. */
    private static void nextVideo() throws InterruptedException {
        Thread.sleep(600);
        idle(VIDEO_MILLIS);
    }

    @Test
    public void screenPlaysListInUseWithBlackCoverBetweenVideos() throws Exception {
        useList("a.mp4,1MB,1,\r\nb.mp4,1MB,1,\r\n");
        openScreen();
        // 300 ms after the start, the cover is already hidden.
        idle(300);
        assertPlaying("a.mp4");
        assertEquals(View.GONE, MainActivity.mShader.getVisibility());

        Thread.sleep(600);
        // With 300 ms already idled, 9,700 more reaches the 10 s end of a.mp4: the cover shows
        // again while b.mp4 starts, and 300 ms later it is gone.
        idle(VIDEO_MILLIS - 300);
        assertEquals(View.VISIBLE, MainActivity.mShader.getVisibility());
        assertPlaying("b.mp4");
        idle(300);
        assertEquals(View.GONE, MainActivity.mShader.getVisibility());
    }

    @Test
    public void countRepeatsMinusOneSkipsZeroLoops() throws Exception {
        // Counts: a plays twice, b at -1 is skipped, and c at 0 repeats, so after a, a the player
        // stays on c.
        useList("a.mp4,1MB,2,\r\nb.mp4,1MB,-1,\r\nc.mp4,1MB,0,\r\n");
        openScreen();
        idle(0);
        for (String name : new String[]{"a.mp4", "a.mp4", "c.mp4", "c.mp4"}) {
            assertPlaying(name);
            nextVideo();
        }
    }

    @Test
    public void aListStartingWithASkipStartsAtItsFirstPlayableVideo() throws Exception {
        useList("a.mp4,1MB,1,\r\nb.mp4,1MB,1,\r\nc.mp4,1MB,1,\r\n");
        openScreen();
        idle(0);
        nextVideo();
        assertPlaying("b.mp4");
        // The new list begins with a skipped entry; the sleep clears the 500 ms guard so startPlay
        // is not dropped, and playing begins at a.mp4 rather than x.mp4.
        useList("x.mp4,1MB,-1,\r\na.mp4,1MB,1,\r\nc.mp4,1MB,1,\r\n");
        Thread.sleep(600);
        VideoManager.getInstance().startPlay();
        idle(0);
        assertPlaying("a.mp4");
    }

    @Test
    public void switchIntervalDelaysTheStart() throws Exception {
        SettingManager.getInstance().setSwitchInterval(1);
        useList("a.mp4,1MB,1,\r\n");
        openScreen();
        // The interval is measured in real time around idle(0), so the one second is waited while
        // the looper runs the start, not in looper time.
        long start = System.nanoTime();
        idle(0);
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        assertPlaying("a.mp4");
    }

    @Test
    public void brokenFileIsSkippedTenSecondsLaterWithoutHoldingTheScreen() throws Exception {
        useList("broken.mp4,1MB,1,\r\nb.mp4,1MB,1,\r\n");
        // The shadow player throws IOException when it is given this file's path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VideoManager.usePlayList.get(0).getPath()), new IOException("broken"));
        long start = System.nanoTime();
        openScreen();
        idle(0);
        // Opening and the first, failing start return within five seconds of real time; the move
        // to b.mp4 comes only after 10 s of looper time.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        Thread.sleep(600);
        idle(10_000);
        assertPlaying("b.mp4");
    }

    @Test
    public void deletedVideoStaysOutOfTheListsAfterARestart() throws Exception {
        useList("a.mp4,1MB,1,\r\nb.mp4,1MB,1,\r\n");
        // Calling Fresh.app before and after the delete means the final check reads a newly built
        // manager, so the deletion has to persist in stored state.
        Fresh.app(VideoManager.class); // its scan finds both files
        VideoManager.getInstance().deleteByVideoList("a.mp4");
        Fresh.app(VideoManager.class);
        assertEquals(1, VideoManager.getInstance().getPlayList(0).size());
        assertEquals("b.mp4", VideoManager.getInstance().getPlayList(0).get(0).getName());
    }

    @Test
    public void cloudUpdateOfTheEmptyListInUseTakesItsVideos() throws Exception {
        useList("a.mp4,1MB,1,\r\n");
        // Empties the in-use list by uploading an empty one under the same name; the cloud task
        // then sends a.mp4 in list and b.mp4 in delete.
        VideoManager.getInstance().updatePlayListByName("playlist.txt", new ArrayList<Video>());
        new TaskManager().updatePlayList(JsonParser.parseString("{\"playlistName\":\"playlist.txt\","
                + "\"delete\":[{\"name\":\"b.mp4\",\"contentLength\":\"1MB\",\"times\":\"1\"}],"
                + "\"list\":[{\"name\":\"a.mp4\",\"contentLength\":\"1MB\",\"times\":\"1\"}]}").getAsJsonObject());
        assertEquals(1, VideoManager.usePlayList.size());
    }
}
