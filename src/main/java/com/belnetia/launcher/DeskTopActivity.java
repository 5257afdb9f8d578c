/*
 * Shows every launchable app except this one in a five-column grid driven by remote keys. On
 * creation it opens the saved default app or MainActivity, and starts InitServer only once per
 * process. mAppList and mSelectPosition are the shared state: refreshAppList rebuilds the list on
 * each resume and after install or uninstall, responseKeyEvent moves the selection and launches or
 * leaves, and AppAdapter reads both to draw and highlight cells. install, uninstall and
 * setDefaultStartUp act on whatever list and position are current when called.
 */
package com.belnetia.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnetia.MainActivity;
import com.belnetia.R;
import com.belnetia.global.Constant;
import com.belnetia.service.InitServer;
import com.belnetia.util.SPUtils;
import com.belnetia.util.ShellUtils;
import com.belnetia.util.UpdateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面：已安装应用的列表，遥控按键选择/打开，安装、卸载与默认启动应用。
 * The phone (SocketManager) and UpdateReceiver reach it through getInstance() and isTop; they call
 * from other threads, so every change of the list or the selection runs on the UI thread.
 */
public class DeskTopActivity extends Activity {
    /** Columns of the grid; KEY_UP and KEY_DOWN move by one row. */
    private static final int COLUMNS = 5;

    /**
     * Set in onCreate and cleared in onDestroy only if it still holds this object, so a late
     * destroy of an old desktop does not wipe a newer one; null before the first create.
     */
    private static DeskTopActivity mInstance;
    /** True while the desktop is in front (between onResume and onPause). */
    public static boolean isTop;
    /** InitServer is started by the first desktop of the process only; a recreated desktop skips it. */
    static boolean isServerStarted;

    private GridView mGridView;
    private AppAdapter mAdapter;
    /**
     * Replaced with a new list on each refresh and never edited in place, so a reference read by
     * uninstall or setDefaultStartUp stays consistent.
     */
    private List<ResolveInfo> mAppList = new ArrayList<>();
    /**
     * Index of the highlighted cell; refresh keeps it below the list size, or at 0 for an empty
     * list.
     */
    private int mSelectPosition;

    /**
     * May return null when no desktop exists, so callers must check.
     */
    public static DeskTopActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desk_top);
        mInstance = this;
        mGridView = findViewById(R.id.gv_app);
        mGridView.setNumColumns(COLUMNS);
        mAdapter = new AppAdapter();
        mGridView.setAdapter(mAdapter);

        if (!isServerStarted) {
            isServerStarted = true;
            startService(new Intent(this, InitServer.class));
        }
        //有默认启动应用且已安装时打开它，否则进入播放界面
        String defaultPackage = SPUtils.getInstance(Constant.SP_NAME).getString(Constant.DEFAULT_START_PACKAGE_NAME);
        // getLaunchIntentForPackage gives null for a package that is not installed or has no
        // launcher activity, and that case falls back to MainActivity.
        Intent launchIntent = TextUtils.isEmpty(defaultPackage) ? null : getPackageManager().getLaunchIntentForPackage(defaultPackage);
        if (launchIntent != null) {
            // This runs in onCreate only, so coming back to the desktop later shows the grid
            // instead of relaunching the default app.
            startActivity(launchIntent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isTop = true;
        refreshAppList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isTop = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * 刷新应用列表：可启动的应用（MAIN + LAUNCHER），本应用除外
     */
    public void refreshAppList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> list = new ArrayList<>();
                for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
                    // One entry per launcher activity, so an app with two such activities shows
                    // twice; only this package is filtered out.
                    if (!getPackageName().equals(info.activityInfo.packageName)) {
                        list.add(info);
                    }
                }
                mAppList = list;
                // Keeps the selection valid: selection 7 with a new list of 5 becomes 4, and an
                // empty list gives 0.
                if (mSelectPosition >= mAppList.size()) {
                    mSelectPosition = Math.max(0, mAppList.size() - 1);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 响应遥控按键：上下左右移动选中项，确认打开选中的应用，返回进入播放界面
     */
    public void responseKeyEvent(final int keyCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int size = mAppList.size();
                int position = mSelectPosition;
                switch (keyCode) {
                    case Constant.KEY_UP:
                        // With 5 columns, position 7 moves to 2, while positions 0 to 4 stay put.
                        if (position - COLUMNS >= 0) {
                            position -= COLUMNS;
                        }
                        break;
                    case Constant.KEY_DOWN:
                        // Moves only if a cell exists below: with 9 apps, position 6 would go to
                        // 11, so it stays at 6.
                        if (position + COLUMNS < size) {
                            position += COLUMNS;
                        }
                        break;
                    case Constant.KEY_LEFT:
                        // Left and right run through row ends: position 5 goes left to 4, the end
                        // of the row above.
                        if (position > 0) {
                            position--;
                        }
                        break;
                    case Constant.KEY_RIGHT:
                        if (position < size - 1) {
                            position++;
                        }
                        break;
                    case Constant.KEY_CONFIRM:
                        // Guards the empty list, where position is 0 and size is 0; the explicit
                        // component starts exactly the chosen activity in a new task.
                        if (position < size) {
                            ActivityInfo info = mAppList.get(position).activityInfo;
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(new ComponentName(info.packageName, info.name));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        return;
                    case Constant.KEY_BACK:
                        startActivity(new Intent(DeskTopActivity.this, MainActivity.class));
                        return;
                    default:
                        return;
                }
                mSelectPosition = position;
                mAdapter.notifyDataSetChanged();
                // Scrolls the grid so the new selection is visible; notifyDataSetChanged above
                // redraws the highlight.
                mGridView.setSelection(position);
            }
        });
    }

    /**
     * 以root安装上传的apk，然后刷新列表
     */
    public void install(String path) {
        UpdateUtils.getInstance().updateVersion(path);
        // Posts a rebuild to the UI thread after updateVersion returns.
        refreshAppList();
    }

    /**
     * 以root卸载选中的应用，然后刷新列表
     */
    public void uninstall() {
        // Local copy of the reference, since a refresh on the UI thread may swap mAppList
        // meanwhile.
        List<ResolveInfo> list = mAppList;
        // Removes the highlighted app; with an empty list nothing is run, but the list is still
        // refreshed.
        if (mSelectPosition < list.size()) {
            String packageName = list.get(mSelectPosition).activityInfo.packageName;
            ShellUtils.execCmd(new String[]{"pm uninstall " + packageName}, true);
        }
        refreshAppList();
    }

    /**
     * 设置默认启动应用：appId 为列表中的位置，列表外的位置清除默认应用
     */
    public void setDefaultStartUp(int appId) {
        List<ResolveInfo> list = mAppList;
        // appId indexes the current list order: with 3 apps, 2 saves the third app's package,
        // while -1 or 3 clears the default.
        if (appId >= 0 && appId < list.size()) {
            SPUtils.getInstance(Constant.SP_NAME).put(Constant.DEFAULT_START_PACKAGE_NAME, list.get(appId).activityInfo.packageName);
        } else {
            SPUtils.getInstance(Constant.SP_NAME).remove(Constant.DEFAULT_START_PACKAGE_NAME);
        }
    }

    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads mAppList on every call, so each swap needs notifyDataSetChanged, which
            // refreshAppList sends.
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_app, parent, false);
            }
            PackageManager pm = getPackageManager();
            ResolveInfo info = mAppList.get(position);
            ((ImageView) convertView.findViewById(R.id.iv_app_icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) convertView.findViewById(R.id.tv_app_name)).setText(info.loadLabel(pm));
            //选中项高亮
            convertView.setBackgroundColor(position == mSelectPosition ? 0x66FFFFFF : Color.TRANSPARENT);
            return convertView;
        }
    }
}
