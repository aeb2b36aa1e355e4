/*
 * Installs a process-wide handler for uncaught exceptions. It writes the stack trace to a
 * timestamped text file in the crash directory on external storage, then passes the exception on
 * to the handler that was the default before it. start() must run before a crash for this to take
 * effect, and the constructor captures the earlier default at that moment. Failures while logging
 * are printed and swallowed, so the chain to the earlier handler still runs.
 */
package com.talromex.kuqi.crash;

import android.os.Environment;

import com.talromex.kuqi.utils.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Built before setDefaultUncaughtExceptionHandler is called, so this reads the earlier handler
     * rather than this one.
     */
    public CrashHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void start(){
        CrashHandler crashHandler = new CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // 保存日志到一个文件中
            File log = CrashHandler.createCreashLogFile();
            if (log != null) {
                if (log.exists()) {
                    writeLog(log, ex);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when logging threw, so the earlier handler still sees every uncaught
        // exception.
        mDefaultHandler.uncaughtException(thread, ex);
    }

    private void writeLog(File log, Throwable ex) {
        FileOutputStream fos = null;
        PrintStream ps = null;
        try {
            fos = new FileOutputStream(log);
            ps = new PrintStream(fos);
            ex.printStackTrace(ps);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ps);
            closeQuietly(fos);
        }
    }

    private void closeQuietly(OutputStream os){
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when external storage isn't mounted, when an existing file of the same name
     * can't be deleted, or when createNewFile fails.
     */
    public static File createCreashLogFile() throws IOException {
        File crashFile = null;
        if (isExternalStorageAvaliable()) {
            File logDir = SDCardUtils.getCrashDirectory();
            crashFile = new File(logDir, createCrashLogFileName());
            // A second crash within the same second produces the same name, so the old file is
            // removed first to let createNewFile succeed.
            if (crashFile.exists()) {
                boolean isDeleteSucceed = crashFile.delete();
                if (!isDeleteSucceed) {
                    return null;
                }
            }
            boolean isCreateSucceed = crashFile.createNewFile();
            if (!isCreateSucceed) {
                crashFile = null;
            }
        }
        return crashFile;
    }

    public static boolean isExternalStorageAvaliable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private static String createCrashLogFileName() {
        // The stamp has one-second resolution, so the file name repeats only for crashes within
        // the same second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String dateString = formatter.format(new Date());
        return "CrashLog_" + dateString + ".txt";
    }
}
