/*
 * Sets up the application process: it stores the instance in sharedInstance, and then, in the main
 * process only, does two more things. It installs a crash handler that writes each uncaught
 * exception's stack trace to a timestamped file in the log folder under the app's external files
 * directory, then passes the exception on. It then starts a background thread that attaches a file
 * handler to the shared file-transfer logger. getProcessName lets onCreate tell the main process
 * from others, and getErrorInfo turns a Throwable into the text written to the crash file.
 */
package com.rennebex.v_connect;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class App extends Application {
    /**
     * Set in onCreate before any early return, so it is available in every process; the crash
     * handler and the logging thread both read it.
     */
    public static App sharedInstance;
    /**
     * Records logged before startLogRecording's thread adds its handler don't reach the transfer
     * log file, and in other processes no handler is ever added.
     */
    public static final Logger fileTransferLooger = Logger.getLogger("fileTransferLogger");
    private FileHandler fileTransferFH, inputFH, internalFH;
    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        // If the name can't be found, getProcessName returns null, the check below fails and
        // nothing else is set up.
        String processName = App.getProcessName(this, android.os.Process.myPid());
        if (!getPackageName().equals(processName)) {
            // Only initialize in the main process
            return ;
        }
        // Writes each crash to a file, then hands it on to the handler it replaces, the platform's,
        // which ends the process.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                e.printStackTrace();
                String err = getErrorInfo(e);
                long time = System.currentTimeMillis();
                String format = "yyyy-MM-dd-HH-mm-ss";

                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date today = new Date();
                String timeStamp = sdf.format(today);
                String path = sharedInstance.getExternalFilesDir(null) + "/log";

                File dir = new File(path);
                //判断文件夹是否存在
                if (!dir.exists()) {
                    //创建文件夹
                    if (!dir.mkdir()) {
                        // The finally block still runs after this return, so the crash is passed
                        // on even when no folder could be made.
                        return;
                    }
                }
                // The millisecond count follows the second-resolution stamp, so two crashes in the
                // same second still get different names.
                String fileName = "crash_" + timeStamp + "_" + time + ".txt";
                FileOutputStream fos = new FileOutputStream(path + "/" + fileName);
                fos.write(("Error: " + err).getBytes());
                fos.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
        startLogRecording();
    }


    public void startLogRecording(){
        // Runs on its own thread so the file work stays off the thread that called onCreate.
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // M-d gives an unpadded month and day and HHmmss six digits of time, so each start
                // in a different second gets its own file.
                SimpleDateFormat sdf = new SimpleDateFormat("M-d_HHmmss");

                try {
                    String fileName = sharedInstance.getExternalFilesDir(null) +
                            "/log/fileTransfer_" + sdf.format(Calendar.getInstance().getTime()) + ".txt";
                    File file = new File(fileName);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (Exception e) {
                            System.out.println("" + e);
                        }
                    }
                    // FileHandler opens the file itself; createNewFile above only makes sure it
                    // exists first, and a failure there is printed while the handler is still
                    // tried.
                    fileTransferFH = new FileHandler(fileName);

                    SimpleFormatter simpleFormatter = new SimpleFormatter();
                    fileTransferFH.setFormatter(simpleFormatter);
                    fileTransferLooger.addHandler(fileTransferFH);
                    fileTransferLooger.info("Recording...");
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        initThread.start();
    }


    /**
     * Scans the running-process list for the given pid; returns null if the list is null or no
     * entry matches.
     */
    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    private String getErrorInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.close();

        return writer.toString();
    }
}
