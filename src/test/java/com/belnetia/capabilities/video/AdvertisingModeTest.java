/*
 * Checks how VideoManager builds its in-use list when advertising mode is switched on, from ads
 * stored as a JSON array in preferences with matching files in an ad folder. Each test writes ads
 * with saveAds and calls setAdvertisingMode(true). It then reads the list name, the names in
 * usePlayList through inUse, and the socket's file path. The shared reset runs around every test,
 * so advertising mode switched on by one test is switched off again before the next.
 */
package com.belnetia.capabilities.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnetia.Fresh;
import com.belnetia.capabilities.socket.SocketManager;
import com.belnetia.global.Constant;
import com.belnetia.model.Video;
import com.belnetia.util.SPUtils;
import com.belnetia.util.TimeUtils;
import com.belnetia.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Advertising mode: the ads saved by the cloud's orders become a list of about two minutes for this hour. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingModeTest {

    /**
     * Annotated as both before and after, so advertising mode left on by a failing test is turned
     * off before the next test starts.
     */
    @Before
    @After
    public void reset() throws Exception {
        Fresh.app(VideoManager.class); // Utils.getApp(): this test's application and its SharedPreferences
        VideoManager.getInstance().setAdvertisingMode(false); // folders back, hourly and cycle timers closed
        Fresh.app(VideoManager.class);
    }

    /**
     * Builds the JSON for one ad, with adtime in seconds and playPeriod as a comma list of
     * h:00-h:00 ranges or "NULL"; the URL ends in file, which saveAds cuts back out.
     */
    private static String ad(int id, String file, int seconds, String period, int priority) {
        return "{\"id\":" + id + ",\"adtime\":" + seconds + ",\"playPeriod\":\"" + period + "\",\"priority\":"
                + priority + ",\"url\":\"http://cdn.example/ads/" + file + "\"}";
    }

    /** The ads as a finished order leaves them: info under key, files in folder. */
    private static void saveAds(String key, String folder, String... ads) throws Exception {
        new File(folder).mkdirs();
        for (String ad : ads) {
            // Takes the text after the last slash, minus the closing quote and brace the ad ends
            // with; for ad(5, "e.mp4?v=2", ...) that gives e.mp4?v=2, and the split below drops
            // the query, so the file on disk is e.mp4.
            String file = ad.substring(ad.lastIndexOf('/') + 1, ad.length() - 2);
            new File(folder, file.split("\\?")[0]).createNewFile();
        }
        // Stores every ad as one JSON array under key, so all of them are read back together.
        SPUtils.getInstance("belneTiaSP").put(key, "[" + String.join(",", ads) + "]");
    }

    private static List<String> inUse() {
        List<String> names = new ArrayList<>();
        for (Video video : VideoManager.usePlayList) {
            names.add(video.getName());
        }
        return names;
    }

    @Test
    public void hourListTakesThisHoursAdsUnpricedFirstThenByPriorityUpToTwoMinutes() throws Exception {
        // The periods are built from the current hour, so the expected result is the same whatever
        // hour the test runs; other wraps to 0 after 23.
        int hour = TimeUtils.getHourOfNow();
        String now = hour + ":00-" + (hour + 1) + ":00";
        String other = (hour + 1) % 24 + ":00-" + ((hour + 1) % 24 + 1) + ":00";
        saveAds("nowAdvertisingInfo", Constant.ADVERTISING_PATH, ad(1, "d.mp4", 60, "NULL", -1),
                ad(2, "a.mp4", 30, now, 1), ad(3, "b.mp4", 30, "1:00-2:00," + now, 5),
                ad(4, "c.mp4", 30, other, 9), ad(5, "e.mp4?v=2", 30, "NULL", 2));

        VideoManager.getInstance().setAdvertisingMode(true);

        assertEquals("genList_" + hour + ".txt", VideoManager.getInstance().getCurrentListName());
        // Worked through: d (priority -1, 60 s) comes first, then this hour's ads by priority, b
        // at 5 and e at 2, for 60 + 30 + 30 = 120 s; a at priority 1 would make 150 s and is left
        // out, and c belongs to the next hour.
        assertEquals(Arrays.asList("d.mp4", "b.mp4", "e.mp4"), inUse());
        // The list at index 0 still holds all five saved ads, not only the two-minute selection.
        assertEquals(5, VideoManager.getInstance().getPlayList(0).size());
        assertEquals(Constant.ADVERTISING_PATH, SocketManager.mFilePath);
    }

    @Test
    public void onItsDayTomorrowsAdsReplaceToday() throws Exception {
        saveAds("nowAdvertisingInfo", Constant.ADVERTISING_PATH, ad(1, "old.mp4", 30, "NULL", -1));
        saveAds("tomorrowAdvertisingInfo", Constant.ADVERTISING_TOMORROW_PATH, ad(2, "new.mp4", 30, "NULL", -1));
        // An advertisingNewTime of now marks tomorrow's ads as due, so switching on moves them
        // over today's.
        SPUtils.getInstance("belneTiaSP").put("advertisingNewTime", TimeUtils.millis2String(System.currentTimeMillis()));

        VideoManager.getInstance().setAdvertisingMode(true);

        assertEquals(Arrays.asList("new.mp4"), inUse());
        assertTrue(new File(Constant.ADVERTISING_PATH, "new.mp4").exists());
        assertFalse(new File(Constant.ADVERTISING_PATH, "old.mp4").exists());
    }

    @Test
    public void noAdThisHourPlaysAllAdsAndNoAdFileGoesBackToTheVideos() throws Exception {
        new File(Constant.LOAD_VIDEO).mkdirs();
        new File(Constant.LOAD_VIDEO, "n.mp4").createNewFile();
        VideoManager.getInstance().updatePlayListByName("playlist.txt", "n.mp4,1MB,1,\r\n");
        // The only ad is set for the next hour, so this hour has none.
        int hour = (TimeUtils.getHourOfNow() + 1) % 24;
        saveAds("nowAdvertisingInfo", Constant.ADVERTISING_PATH, ad(1, "x.mp4", 30, hour + ":00-" + (hour + 1) + ":00", -1));
        VideoManager.getInstance().setAdvertisingMode(true);
        // The list name stays playlist.txt, yet the in-use list is all the ads.
        assertEquals("playlist.txt", VideoManager.getInstance().getCurrentListName());
        assertEquals(Arrays.asList("x.mp4"), inUse());

        // With the ad's file gone, switching on again finds no ad to play and falls back to the
        // video folder's list.
        new File(Constant.ADVERTISING_PATH, "x.mp4").delete();
        VideoManager.getInstance().setAdvertisingMode(true);
        assertEquals(Arrays.asList("n.mp4"), inUse());
        assertEquals(Constant.LOAD_VIDEO, SocketManager.mFilePath);
    }
}
