/*
 * Records crashes. init saves the current default uncaught-exception handler and installs this
 * one. On an uncaught exception, it gathers the app version, the android.os.Build fields and the
 * stack trace into one Properties object, writes them to a private file named with the time, then
 * hands the exception to the saved handler. getInstance creates the single instance on first use,
 * and init must run before any crash because the crash path uses the stored Context.
 */
package com.ixtevex.dayeapp.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixtevex.dayeapp.MowerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 实现一个异常捕获的类
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private String TAG = "MyUncaughtException";
    public static final boolean DEBUG = false;
    //一个单例的类
    private static MyExceptionHandler myExceptionHandler;
    //一个系统级的默认处理类，用来系统默认处理异常
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    //程序上下文,应用级别的
    private Context mContext;
    /**
     * Shared across crashes: each put replaces the earlier value under the same key.
     */
    private Properties properties = new Properties();
    //获取程序版本的属性名
    private static final String VERSION_NAME = "versionName";
    //获取程序版本号的属性名
    private static final String VERSION_CODE = "versionCode";
    //获取程序错误信息
    private static final String STACK_TRACE = "STACK_TRACE";
    //错误报告文件的扩展名
    private static final String CRASH_REPORTER_EXTENSION = ".txt";
    private MowerApplication mowerApplication;

    private MyExceptionHandler() {
    }

    /**
     * 返回应用的唯一的拦截器
     */
    public static MyExceptionHandler getInstance() {
        // Created on the first call and reused afterwards.
        if (myExceptionHandler == null) {
            myExceptionHandler = new MyExceptionHandler();
        }
        return myExceptionHandler;
    }

    /**
     * 初始化异常拦截器
     *
     * @param context
     */
    public void init(Context context) {
        mContext = context;
        /**
         * 保存系统的默认异常处理器，并且将我们创建的拦截器设置成系统默认异常拦截器
         */
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The cast throws ClassCastException unless the application context is a MowerApplication.
        mowerApplication = (MowerApplication) context.getApplicationContext();
    }

    /**
     * 未被捕获的异常回调：记录设备信息与错误到文件，再交给系统默认处理器
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Device info goes into properties before the file is written, because saveCrashInfoToFile
        // stores the whole Properties object. With no saved handler, nothing follows the file
        // write.
        collectCrashDeviceInfo(mContext);
        saveCrashInfoToFile(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 线程运行类，持有日志文件及其上传地址
     */
    private class FileRunnable implements Runnable {
        private File file;
        private String url;

        public FileRunnable(File file, String url) {
            this.file = file;
            this.url = url;
        }

        @Override
        public void run() {
        }
    }

    /**
     * 收集设备参数
     *
     * @param ctx
     */
    private void collectCrashDeviceInfo(Context ctx) {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            // A missing package is ignored, leaving the version keys unset. A null versionName is
            // stored as "not set".
            PackageInfo info = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                properties.put(VERSION_NAME, info.versionName == null ? "not set" : info.versionName);
                properties.put(VERSION_CODE, "" + info.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        //使用反射来收集设备信息.在Build类中包含各种设备信息,
        //例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        Field[] fields = Build.class.getDeclaredFields();

        // Build fields are static, so get(null) reads them. Any field that cannot be read is
        // skipped.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                properties.put(field.getName(), "" + field.get(null));
            } catch (Exception e) {
            }

        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @return 文件名称，失败时为 null
     */
    private String saveCrashInfoToFile(Throwable exception) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        exception.printStackTrace(printWriter);
        Throwable cause = exception.getCause();
        // Prints the exception, then the trace of each cause down the chain.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = info.toString();
        Log.e(TAG, "错误信息为" + result);
        printWriter.close();
        properties.put(STACK_TRACE, result);
        try {
            // The name holds the time to the second, so two crashes in the same second use the
            // same name. MODE_PRIVATE replaces an existing file of that name in the app's internal
            // files directory.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());//转换成日期格式
            String fileName = "mower-crash-" + time + CRASH_REPORTER_EXTENSION;
            FileOutputStream trace = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            properties.store(trace, "");
            trace.flush();
            trace.close();

            return fileName;

        } catch (Exception e) {
        }
        // Any write failure yields null, and uncaughtException ignores the return value.
        return null;
    }
}
