package com.melrolia.cloudagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melrolia.cloudagent.service.util.QueryDBInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: the agent hosted on Robolectric with the cloud login apps installed, the SugarSync
 * stand-in holding one user and the Baidu store holding the app's folder with two files, and both
 * accounts stored as the login apps store them. It creates the service, which logs in to both as
 * it starts, launches CloudTestActivity, which binds and logs every callback, runs the main
 * looper until the logins are answered (20 s at most) and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Android log output goes to the console, so the printed log is the agent's log.
        ShadowLog.stream = System.out;
        Host.install(Host.SUGARSYNC_LOGIN, Host.BAIDU_LOGIN);
        Host.SUGARSYNC.addUser("user@example.com", "password");
        // These are the same credentials that were added to the server, so the SugarSync login at
        // start succeeds.
        QueryDBInfo.writeAccoundInfointoDB(app, "SugarSync", "user@example.com", "password", null, null);
        File store = Files.createTempDirectory("baidu-pcs").toFile();
        Host.stored(store, "hello.txt", "Hello from the store");
        Host.stored(store, "notes.txt", "Notes");
        // This is set before the service starts, because the service logs in to Baidu as it
        // starts.
        System.setProperty("baidu.pcs.root", store.getPath());
        QueryDBInfo.writeAccoundInfointoDB(app, "Baidu", "user", null, null, "baidu-token");
        // This must come after the installs and the stored accounts: a cloud without its login app
        // or account is not logged in.
        Host.startService();
        Robolectric.buildActivity(CloudTestActivity.class).setup();
        // The result is ignored here. StartTest asserts it.
        Host.idle(20000, () -> loggedIn("SugarSync") && loggedIn("Baidu"));
    }

    /**
     * Any REGISTER_STATUS broadcast for that server counts, whatever its STATUS.
     */
    protected boolean loggedIn(String server) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Host.REGISTER_STATUS.equals(intent.getAction())
                    && server.equals(intent.getStringExtra("ServerName"))) {
                return true;
            }
        }
        return false;
    }
}
