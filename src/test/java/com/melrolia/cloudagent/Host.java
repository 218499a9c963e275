package com.melrolia.cloudagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.melrolia.cloudagent.service.CloudService;
import com.melrolia.cloudagent.service.ICloudService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/**
 * The host's part, as a device does it: the login apps installed beside the agent, the bound
 * service created and handed to the app's bind intent, and the main looper run.
 */
public class Host {
    public static final String SUGARSYNC_LOGIN = "com.melrolia.cloudagent.sugarsync";
    public static final String BAIDU_LOGIN = "com.melrolia.cloudagent.baidulogin";

    public static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Creates CloudService and hands its binder to whoever binds with the app's intent. */
    public static ServiceController<CloudService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CloudService> controller = Robolectric.buildService(CloudService.class).create();
        Intent intent = new Intent(ICloudService.class.getName()).setPackage(app.getPackageName());
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, CloudService.class), binder);
        return controller;
    }

    /** Runs the main looper until done answers true, for at most the given milliseconds. */
    public static boolean idle(long millis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
