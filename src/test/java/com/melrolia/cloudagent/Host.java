package com.melrolia.cloudagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.melrolia.cloudagent.service.CloudService;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.baidu.util.BaiduAccess;
import com.melrolia.cloudagent.service.dlulManager.CloudMulitDownloadManager;
import com.melrolia.cloudagent.service.dlulManager.CloudMulitUploadManager;
import com.melrolia.cloudagent.service.dlulManager.UI.SpinnerList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import sugarsync.SugarSyncServer;

/**
 * The host's part, as a device does it: the login apps installed beside the agent, the bound
 * service created and handed to the app's bind intent, and the main looper run.
 */
public class Host {
    public static final String SUGARSYNC_LOGIN = "com.melrolia.cloudagent.sugarsync";
    public static final String BAIDU_LOGIN = "com.melrolia.cloudagent.baidulogin";
    public static final String REGISTER_STATUS = "com.melrolia.cloudagent.RegisterStatus";

    /** The SugarSync stand-in, one for the whole run, with the agent pointed at it. */
    public static final SugarSyncServer SUGARSYNC = startSugarSync();

    /**
     * Both properties get the same base, so every SugarSync and provisioning request goes to this
     * server. The server starts once per JVM, when Host is first used.
     */
    private static SugarSyncServer startSugarSync() {
        SugarSyncServer server = new SugarSyncServer();
        try {
            String base = server.start();
            System.setProperty("sugarsync.api", base);
            System.setProperty("sugarsync.provisioning", base);
        } catch (IOException e) {
            // A failed start fails the class initialisation, so every test that touches Host fails
            // with it.
            throw new IllegalStateException(e);
        }
        return server;
    }

    /**
     * Only the package name is registered, which is enough for a lookup of the package by name to
     * find it.
     */
    public static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * Creates CloudService and hands its binder to whoever binds with the app's intent. The
     * agent's process-wide state starts empty, as in a new process.
     */
    public static ServiceController<CloudService> startService() throws Exception {
        // Static non-primitive fields are reset. Maps and collections are emptied in place,
        // threads and mbOauth are set to null, and other statics, such as Strings, keep their
        // values.
        for (Class<?> type : new Class<?>[] {CloudService.class, CloudMulitDownloadManager.class,
                CloudMulitUploadManager.class, SpinnerList.class, BaiduAccess.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Thread || field.getName().equals("mbOauth")) {
                        // Field.set on a static final field throws IllegalAccessException even
                        // after setAccessible, so the fields nulled here must not be final.
                        field.set(null, null);
                    }
                }
            }
        }
        // These are reset on every start because the loop above leaves Strings alone. Tests build
        // their ROOT from this value, and the split value is the same path without "/Baidu".
        BaiduAccess.BaiduRootPath = "/Baidu/apps/Contacts_App";
        BaiduAccess.BaiduRootSplit = "/apps/Contacts_App";
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CloudService> controller = Robolectric.buildService(CloudService.class).create();
        Intent intent = new Intent(ICloudService.class.getName()).setPackage(app.getPackageName());
        // onBind is called directly, so every matching bind gets this one binder and no second
        // service is created.
        IBinder binder = controller.get().onBind(intent);
        // Robolectric hands this binder to a bindService whose intent equals this one, meaning the
        // same action and the same package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, CloudService.class), binder);
        return controller;
    }

    /** Binds as a client app does and gives the service's interface. */
    public static ICloudService bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ICloudService[] bound = new ICloudService[1];
        app.bindService(new Intent(ICloudService.class.getName()).setPackage(app.getPackageName()),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = ICloudService.Stub.asInterface(binder);
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // The connection is waited for at most 2 s. On timeout this returns null.
        idle(2000, () -> bound[0] != null);
        return bound[0];
    }

    /** Binds, picks the cloud (1 SugarSync, 2 Baidu) for the appid and registers the callbacks under it. */
    public static ICloudService client(String appid, int server, Callbacks callbacks) throws Exception {
        ICloudService cloud = bind();
        cloud.setCloudServer(appid, server);
        cloud.registerCallback(appid, callbacks);
        return cloud;
    }

    /** Writes a file into the Baidu stand-in's store, at a path below the app's root. */
    public static File stored(File store, String path, String text) throws IOException {
        // The path is taken below the app's root. "docs/a.txt" is written to
        // <store>/apps/Contacts_App/docs/a.txt and listed as /Baidu/apps/Contacts_App/docs/a.txt.
        File file = new File(store, "apps/Contacts_App/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    public static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** Runs the main looper until a broadcast with the action has been sent, and gives it. */
    public static Intent awaitBroadcast(String action) throws Exception {
        Intent[] sent = new Intent[1];
        idle(20000, () -> {
            // This scans every broadcast sent so far, including ones sent before the call, and the
            // last match wins. Awaiting the same action again therefore returns at once. On
            // timeout the result is null.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    sent[0] = intent;
                }
            }
            return sent[0] != null;
        });
        return sent[0];
    }

    /** Whether the cloud listing table has a row with that full path. */
    public static boolean listed(Uri table, String fullPath) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                null, "fullPath=?", new String[] {fullPath}, null)) {
            return cursor.getCount() > 0;
        }
    }

    /** Runs the main looper until done answers true, for at most the given milliseconds. */
    public static boolean idle(long millis, Callable<Boolean> done) throws Exception {
        // The limit is on the wall clock. idle() runs only the tasks due now and never moves the
        // looper's clock forward.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            // This pause lets the agent's worker threads progress between rounds. A caller that
            // ignores the false result simply goes on.
            Thread.sleep(20);
        }
        return false;
    }
}
