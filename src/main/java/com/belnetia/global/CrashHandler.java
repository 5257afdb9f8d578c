/*
 * Installs a process-wide handler. When any thread dies from an uncaught exception, it writes a
 * crash file to external storage, sends the message to LogUtils, and then passes the exception to
 * whichever default handler was set before. init must run first, because it records that earlier
 * handler and the application context that dumpPhoneInfo needs for its package lookup. The single
 * instance is created eagerly and returned by getsInstance.
 */
package com.belnetia.global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.belnetia.util.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final boolean DEBUG = false;
    private static final String PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "CrashLog" + File.separator + "com.belnetia";
    private static final String FILE_NAME = "log";
    private static final String FILE_NAME_SUFFIX = ".trace";

    /**
     * Created when the class loads, so getsInstance needs no locking and always returns this one
     * object.
     */
    private static CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;
    private CrashHandler() {

    }
    public static CrashHandler getsInstance() {
        return sInstance;
    }

    /**
     * Keeps the application context rather than the one passed in, so an Activity given here is
     * not held for the life of the process.
     */
    public void init(Context context) {
        // The previous default is read before replacing it. A second init call keeps the first
        // one's, so the handler never passes a crash on to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context.getApplicationContext();
    }

    /**
     * Called when a thread terminates because of an uncaught exception
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // dumpExceptionToSDCard catches its own write and package-lookup errors, so a failed dump
        // still lets the upload and the hand-off to the earlier handler run.
        try {
            dumpExceptionToSDCard(e);
            upLoadExceptionToServer(e.getMessage());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The previous default handler ends the process.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(t, e);
        }
    }

    private void dumpExceptionToSDCard(Throwable e) throws IOException {

        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        File dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        long current = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date(current));

        // PATH has no trailing separator, so one is added here; the file becomes log followed by
        // the formatted time and .trace.
        File file = new File(PATH + File.separator + FILE_NAME + time + FILE_NAME_SUFFIX);
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter
                    (file)));
            // The file holds the time, then the app version, OS release, SDK level, model and CPU
            // ABI lines, a blank line, and finally the stack trace.
            pw.print(time);
            dumpPhoneInfo(pw);

            pw.println();
            e.printStackTrace(pw);

            pw.close();
        } catch (Exception e1) {
            Log.e(TAG, "dump crash info failed");
            e1.printStackTrace();
        }
    }

    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager
            .NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        // mContext is set only by init, so this lookup relies on init having run before the crash.
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

        pw.print("App Version:");
        pw.print(pi.versionName);
        pw.print("_");
        pw.println();

        //Android version
        pw.print("OS Version:");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println();

        //Vendor
        pw.print("Vendor: ");
        pw.println(Build.VERSION.SDK_INT);

        //Model
        pw.print("Model: ");
        pw.println(Build.MODEL);

        //CPU ABI
        pw.print("CPU ABI: ");
        pw.println(Build.CPU_ABI);

    }

    private void upLoadExceptionToServer(String e) {
        // Only the exception message is sent, not the stack trace, and getMessage returns null for
        // exceptions created without one.
        LogUtils.getInstance().errorLog(TAG,"upLoadExceptionToServer","140",e);
    }
}
