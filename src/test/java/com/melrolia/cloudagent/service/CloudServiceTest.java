/*
 * Checks CloudService as a client sees it after binding. Which clouds it serves depends on which
 * login packages are installed, and hasLoginAccount answers per cloud number (1 SugarSync, 2
 * Baidu). Other tests cover its response to account-change broadcasts, its start on boot, and the
 * periodic sync scheduled when it starts. Host.startService clears the agent's static state, so
 * each test begins as a new process does. tearDown destroys any service a test created.
 */
package com.melrolia.cloudagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melrolia.cloudagent.Callbacks;
import com.melrolia.cloudagent.Host;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private static final Uri SUGARSYNC = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
    private static final Uri BAIDU = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never create the service, such as the boot test, hence the null
     * check in tearDown.
     */
    private ServiceController<CloudService> service;

    private ICloudService bind() throws Exception {
        // The service must be created first, because Host.bind only connects to a binder that
        // startService registered for the app's intent.
        service = Host.startService();
        return Host.bind();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void bindsAndAnswersWhichCloudsItServesAndWhetherOneHasAnAccount() throws Exception {
        Host.install(Host.SUGARSYNC_LOGIN, Host.BAIDU_LOGIN);
        ICloudService cloud = bind();
        // Each served cloud's name is followed by a semicolon, SugarSync first.
        assertEquals("SugarSync;Baidu;", cloud.GetSupportServerName());
        assertFalse(cloud.hasLoginAccount(1));
        // The account is checked when asked, so an account written after binding is seen without
        // restarting the service.
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", "a@b.c", "pw", null, null);
        assertTrue(cloud.hasLoginAccount(1));
        assertFalse(cloud.hasLoginAccount(2));
    }

    @Test
    public void aCloudWithoutItsLoginAppIsNotServed() throws Exception {
        Host.install(Host.BAIDU_LOGIN);
        ICloudService cloud = bind();
        assertEquals("Baidu;", cloud.GetSupportServerName());
        // A stored SugarSync account still does not count while its login package is absent;
        // number 3 matches no cloud and also answers false.
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", "a@b.c", "pw", null, null);
        assertFalse(cloud.hasLoginAccount(1));
        assertFalse(cloud.hasLoginAccount(3));
    }

    @Test
    public void noLoginAppMeansNoCloud() throws Exception {
        // With no login package installed the answer is null, not an empty string.
        assertNull(bind().GetSupportServerName());
    }

    @Test
    public void anAccountChangeLogsOutACloudWhoseAccountsAreGoneAndKeepsOneWhoseRemain() throws Exception {
        Host.install(Host.BAIDU_LOGIN);
        // The Baidu account is stored before the service starts, so the service logs in during
        // start-up; the REGISTER_STATUS broadcast shows that login was answered.
        QueryDBInfo.writeAccoundInfointoDB(context, "Baidu", "user", null, null, "baidu-token");
        service = Host.startService();
        Host.awaitBroadcast(Host.REGISTER_STATUS);
        Callbacks callbacks = new Callbacks();
        ICloudService cloud = Host.client("app", 2, callbacks);
        Account account = new Account("user", "com.melrolia.cloud.baidu");
        shadowOf(AccountManager.get(context)).addAccount(account);

        context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // The condition never becomes true, so this simply runs the main looper for the full 500
        // ms to let the receiver act.
        Host.idle(500, () -> false);
        // While an account of that type exists, the change broadcast leaves the login in place.
        assertTrue(cloud.hasLoginAccount(2));

        AccountManager.get(context).removeAccountExplicitly(account);
        context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // Once the account is gone, the next change broadcast must log the cloud out, which
        // reaches the client as serverLoginout.
        callbacks.await("serverLoginout");
        assertFalse(cloud.hasLoginAccount(2));
    }

    @Test
    public void bootCompletedStartsTheService() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns the intent the boot receiver used to start a service.
        assertEquals(CloudService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theAutoSyncScheduledAtStartSyncsEveryLoggedInCloud() throws Exception {
        Host.install(Host.SUGARSYNC_LOGIN, Host.BAIDU_LOGIN);
        // A random address keeps this user distinct on the SugarSync server, which is started once
        // and shared by the whole test run.
        String email = UUID.randomUUID() + "@example.com";
        Host.SUGARSYNC.addUser(email, "secret");
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", email, "secret", null, null);
        File store = folders.newFolder();
        Host.stored(store, "s.txt", "s");
        System.setProperty("baidu.pcs.root", store.getPath());
        QueryDBInfo.writeAccoundInfointoDB(context, "Baidu", "user", null, null, "baidu-token");
        service = Host.startService();
        // Waits until two broadcasts are recorded, as the two start-up logins send.
        assertTrue(Host.idle(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 2));

        // idleFor moves the looper's clock 15 minutes ahead and runs every task due, so the
        // scheduled sync fires with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The sync itself runs on other threads in real time, so the listing rows are polled for
        // up to 10 s.
        assertTrue(Host.idle(10000, () -> Host.listed(SUGARSYNC, "/SugarSync/magicBriefcase")
                && Host.listed(BAIDU, "/Baidu/apps/Contacts_App/s.txt")));
    }
}
