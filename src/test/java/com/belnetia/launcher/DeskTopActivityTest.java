/*
 * Robolectric tests of the launcher desktop. Each test registers fake launchable apps with the
 * shadow package manager, builds the activity through its lifecycle, then checks two things: what
 * it started, read from the shadow application's queues of started services and activities, and
 * what it lists, read from its app grid adapter. The tests cover its first creation, the
 * remembered default app, and grid navigation by key codes.
 */
package com.belnetia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import com.belnetia.MainActivity;
import com.belnetia.R;
import com.belnetia.global.Constant;
import com.belnetia.service.InitServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeskTopActivityTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The flag is static and outlives every activity instance, so it is reset here; otherwise
        // the InitServer assertion would depend on whether an earlier test had already created a
        // desktop.
        DeskTopActivity.isServerStarted = false;
    }

    /**
     * Registers an activity named after the package plus ".Main" with a MAIN/LAUNCHER filter, so a
     * launcher query finds it; "com.example.one" becomes component
     * com.example.one/com.example.one.Main.
     */
    private void addApp(String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /**
     * Runs create, start and resume, then empties the started-activity queue, so launches made
     * during creation, such as the video screen, don't get mistaken for what later key events
     * open.
     */
    private DeskTopActivity startDesktop() {
        DeskTopActivity desktop = Robolectric.buildActivity(DeskTopActivity.class).setup().get();
        shadowApp.clearNextStartedActivities();
        return desktop;
    }

    /**
     * Returns the packages in adapter order, which is the index that key navigation and
     * setDefaultStartUp refer to.
     */
    private List<String> listed(DeskTopActivity desktop) {
        GridView grid = desktop.findViewById(R.id.gv_app);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            packages.add(((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName);
        }
        return packages;
    }

    private String nextStartedPackage() {
        // Pops the oldest queued launch; if nothing was started the getComponent call fails with a
        // NullPointerException.
        return shadowApp.getNextStartedActivity().getComponent().getPackageName();
    }

    @Test
    public void createStartsInitServerOnceAndVideoScreenAndListsOtherApps() {
        addApp("com.example.one");
        addApp("com.example.two");
        DeskTopActivity desktop = Robolectric.buildActivity(DeskTopActivity.class).setup().get();

        // One creation queues the InitServer service and the MainActivity screen, registers the
        // instance for getInstance, and lists exactly the two registered apps.
        assertEquals(InitServer.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals(desktop, DeskTopActivity.getInstance());
        List<String> packages = listed(desktop);
        assertEquals(2, packages.size());
        assertEquals(true, packages.contains("com.example.one") && packages.contains("com.example.two"));

        // The first creation left isServerStarted set, so a second desktop must not queue
        // InitServer again.
        Robolectric.buildActivity(DeskTopActivity.class).setup();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void defaultStartUpIsKeptAndOpenedOnNextCreateAndClearedOutsideTheList() {
        addApp("com.example.one");
        addApp("com.example.two");
        DeskTopActivity desktop = startDesktop();
        String kept = listed(desktop).get(1);

        // Index 1 is inside the two-item list, so it is kept, and the next desktop created
        // launches that app.
        desktop.setDefaultStartUp(1);
        Robolectric.buildActivity(DeskTopActivity.class).setup();
        assertEquals(kept, nextStartedPackage());

        // Index 2 is past the end of the two-item list, which clears the default, so the next
        // creation opens MainActivity instead.
        desktop.setDefaultStartUp(2);
        Robolectric.buildActivity(DeskTopActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keysMoveTheSelectionConfirmOpensItAndBackOpensVideoScreen() {
        // Seven apps on a five-column grid give a full first row, 0 to 4, and a short second row,
        // 5 and 6, so the moves below reach every edge.
        for (int i = 0; i < 7; i++) {
            addApp("com.example.app" + i);
        }
        DeskTopActivity desktop = startDesktop();
        List<String> packages = listed(desktop);

        // 5 columns: 0 -left-> 0 -down-> 5 -right-> 6 -right-> 6 -up-> 1 -up-> 1
        int[] keys = {Constant.KEY_LEFT, Constant.KEY_DOWN, Constant.KEY_RIGHT, Constant.KEY_RIGHT,
                Constant.KEY_UP, Constant.KEY_UP};
        int[] expected = {0, 5, 6, 6, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            // Confirming after each move launches the selected app, and its package reveals the
            // selection index. Moves that would leave the grid keep the index where it was.
            desktop.responseKeyEvent(keys[i]);
            desktop.responseKeyEvent(Constant.KEY_CONFIRM);
            assertEquals("after key " + i, packages.get(expected[i]), nextStartedPackage());
        }
        // The selection is at 1 here: the first DOWN goes to 6, the second finds no third row and
        // stays there, so confirm opens index 6.
        desktop.responseKeyEvent(Constant.KEY_DOWN);
        desktop.responseKeyEvent(Constant.KEY_DOWN);
        desktop.responseKeyEvent(Constant.KEY_CONFIRM);
        assertEquals(packages.get(6), nextStartedPackage());

        // Back opens the video screen rather than another app.
        desktop.responseKeyEvent(Constant.KEY_BACK);
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }
}
