/*
 * Runs CloudService's transfer queue end to end under Robolectric, with the Baidu store held in a
 * temporary folder whose path is put in the baidu.pcs.root system property. setUp writes three
 * files into that store, saves a Baidu account, starts the service, binds a client and waits for
 * one listing of ROOT, so every test begins from a logged-in service. Each test then seeds rows
 * straight into the download and upload tables, or sends requests through the ICloudService
 * binder. It follows progress by reading rows back with transfer and by runUntil, which moves the
 * main looper's clock forward until a condition holds. tearDown destroys whichever service start
 * ran last.
 */
package com.melrolia.cloudagent.service.dlulManager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.melrolia.cloudagent.Callbacks;
import com.melrolia.cloudagent.Host;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.CloudService;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.dlulManager.UI.dlulFileList;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The transfer queue as CloudService runs it, on the Baidu stand-in: batches through
 * MultidlulThread, the pause and resume broadcasts, the notification and a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferQueueTest {
    /**
     * Client id used both to bind and in every request, so each awaited callback string carries
     * it, as in "resListFiles app 0".
     */
    private static final String APP = "app";
    /**
     * Listing table for the Baidu account, which Host.listed checks for a cloud path.
     */
    private static final Uri BAIDU = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
    /**
     * A cloud path under ROOT lands under store/apps/Contacts_App; for example ROOT +
     * "/restored/x.txt" is read back from store/apps/Contacts_App/restored/x.txt.
     */
    private static final String ROOT = "/Baidu/apps/Contacts_App";
    /**
     * The download and upload tables; transfer finds a row in either one by its Target_Path.
     */
    private static final Uri DL = CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI;
    private static final Uri UL = CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI;

    /**
     * Gives each test a fresh store and local folder, so no files carry over between tests.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records the binder callbacks; await returns the answer that starts with the given prefix.
     */
    private final Callbacks callbacks = new Callbacks();
    /**
     * Replaced by each call to start, so tearDown destroys the latest instance.
     */
    private ServiceController<CloudService> service;
    private ICloudService cloud;
    /**
     * Server-side root of the Baidu store; local is the device-side folder that downloads go to
     * and uploads come from.
     */
    private File store;
    private File local;

    @Before
    public void setUp() throws Exception {
        store = folders.newFolder("store");
        local = folders.newFolder("local");
        // Set before any service start in the test, since start is what brings the service up.
        System.setProperty("baidu.pcs.root", store.getPath());
        // Store files whose contents ("a", "b", "a2") are what the downloads must write locally.
        Host.stored(store, "a.txt", "a");
        Host.stored(store, "b.txt", "b");
        Host.stored(store, "a2.txt", "a2");
        Host.install(Host.BAIDU_LOGIN);
        // The stored token "baidu-token" is the string the pause test checks never appears in any
        // log line.
        QueryDBInfo.writeAccoundInfointoDB(context, "Baidu", "user", null, null, "baidu-token");
        start();
        // Waiting for status 0 here means every test starts after a successful listing of ROOT.
        cloud.reqFileList(APP, ROOT);
        callbacks.await("resListFiles app 0");
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** The service starts and logs in, and a client binds. */
    private void start() throws Exception {
        service = Host.startService();
        // Waits for the login result broadcast before binding, so requests only go to a service
        // that has finished logging in.
        Host.awaitBroadcast(Host.REGISTER_STATUS);
        cloud = Host.client(APP, 2, callbacks);
    }

    /** The transfer row with that target, or null. */
    private DlUlContextInfo transfer(Uri table, String target) {
        // Takes only the first matching row; try-with-resources closes the cursor on every return
        // path.
        try (Cursor cursor = context.getContentResolver().query(table, CloudStoreInfo.DLUL_ListFile,
                "Target_Path=?", new String[] {target}, null)) {
            // Null when no row has that target; the upload pause test relies on this to see the
            // folder row go away.
            if (!cursor.moveToFirst()) {
                return null;
            }
            DlUlContextInfo info = new DlUlContextInfo(context);
            // Copies the cursor's current row into the info object, so it stays usable after the
            // cursor closes.
            info.setdata(cursor);
            return info;
        }
    }

    /**
     * Writes a transfer row with source_size fixed at 10; rows that share a GroupItem string form
     * one batch, which the restart test checks run together.
     */
    private void insert(Uri table, String source, String target, int status, String group) {
        ContentValues values = new ContentValues();
        values.put("CloudServerName", "Baidu");
        values.put("Source_Path", source);
        values.put("Target_Path", target);
        values.put("Status", status);
        values.put("Appid", APP);
        values.put("GroupItem", group);
        values.put("source_size", 10);
        context.getContentResolver().insert(table, values);
    }

    /** Runs the main looper, its clock going on a second at a time, until done answers true. */
    private boolean runUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Each poll moves the main looper on by one second so delayed work posted to it runs; the
        // result is whatever Host.idle reports, which the tests assert is true.
        return Host.idle(20000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return done.call();
        });
    }

    @Test
    public void queuedTransfersLeftByAnEndedRunRunWhenTheServiceStartsAgain() throws Exception {
        // Stops the service set up by setUp, so the rows inserted next look like work left behind
        // by an ended run.
        service.destroy();
        File folder = new File(local, "restored");
        folder.mkdirs();
        Files.write(new File(folder, "x.txt").toPath(), "restored".getBytes(UTF_8));
        // Group 7 is a folder upload: the file row is inserted before its CREATEFOLDER row, yet
        // the test expects the folder on the server.
        insert(UL, folder.getPath() + "/x.txt", ROOT + "/restored/x.txt", DlUlContextInfo.UPLOADING, "7");
        insert(UL, folder.getPath(), ROOT + "/restored", DlUlContextInfo.CREATEFOLDER, "7");
        // The local file already holds "partial" and its row is DOWNLOADING; after the restart it
        // must hold the full "a".
        File partial = new File(local, "a.txt");
        Files.write(partial.toPath(), "partial".getBytes(UTF_8));
        insert(DL, ROOT + "/a.txt", partial.getPath(), DlUlContextInfo.DOWNLOADING, "8");
        insert(DL, ROOT + "/b.txt", new File(local, "b.txt").getPath(), DlUlContextInfo.WAITING, "8");
        // in the queue's status order this row of another group stands between group 8's two
        insert(DL, ROOT + "/a2.txt", new File(local, "a2.txt").getPath(), DlUlContextInfo.WAITING, "9");

        start();
        // Only the three rows that must finish are awaited; the a.txt row is checked afterwards by
        // its contents alone.
        assertTrue(runUntil(() -> transfer(UL, ROOT + "/restored/x.txt").getStatus() == DlUlContextInfo.DONE
                && transfer(DL, new File(local, "b.txt").getPath()).getStatus() == DlUlContextInfo.DONE
                && transfer(DL, new File(local, "a2.txt").getPath()).getStatus() == DlUlContextInfo.DONE));
        assertEquals("restored", Host.read(new File(store, "apps/Contacts_App/restored/x.txt")));
        assertTrue("the folder was made first", Host.listed(BAIDU, ROOT + "/restored"));
        // Finish times prove the order: b.txt in group 8 finishes before a2.txt in group 9, even
        // though a2's row sits between group 8's rows.
        assertTrue("group 8 runs whole before group 9", transfer(DL, new File(local, "b.txt").getPath()).mFinishDate
                < transfer(DL, new File(local, "a2.txt").getPath()).mFinishDate);
        assertEquals("a", Host.read(partial));
        assertEquals("b", Host.read(new File(local, "b.txt")));
    }

    @Test
    public void thePauseBroadcastsHoldAWaitingItemAndTheResumeBroadcastsRunIt() throws Exception {
        // Two cloud paths joined by ";;" make one request that queues both files.
        cloud.reqDownloadFileFromCloud(APP, ROOT + "/a.txt;;" + ROOT + "/b.txt", local.getPath());
        File b = new File(local, "b.txt");
        // The pause carries b's row as the string array from datatoArray and is sent before the
        // queue reaches b.
        Intent pause = new Intent(CloudMulitDownloadManager.DownloadAction)
                .putExtra("Action", CloudMulitDownloadManager.iPause)
                .putExtra("data", transfer(DL, b.getPath()).datatoArray());
        context.sendBroadcast(pause);
        assertTrue(runUntil(() -> transfer(DL, new File(local, "a.txt").getPath()).getStatus() == DlUlContextInfo.DONE));
        // A paused row shows as CANCEL once the other item in the batch is done.
        assertEquals(DlUlContextInfo.CANCEL, transfer(DL, b.getPath()).getStatus());
        // The condition never holds, so this only runs the clock for a while to show b is not
        // written late.
        Host.idle(1500, () -> false);
        assertFalse(b.exists());

        // The resume carries b's row as it reads now, after the pause.
        Intent resume = new Intent(CloudMulitDownloadManager.DownloadAction)
                .putExtra("Action", CloudMulitDownloadManager.iResume)
                .putExtra("data", transfer(DL, b.getPath()).datatoArray());
        context.sendBroadcast(resume);
        assertTrue(runUntil(() -> transfer(DL, b.getPath()).getStatus() == DlUlContextInfo.DONE));
        assertEquals("b", Host.read(b));

        File folder = new File(local, "batch");
        folder.mkdirs();
        Files.write(new File(folder, "c.txt").toPath(), "c".getBytes(UTF_8));
        // A folder upload makes a row for the folder and one for its file c.txt.
        cloud.reqUploadFileToCloud(APP, folder.getPath(), ROOT);
        String c = ROOT + "/batch/c.txt";
        context.sendBroadcast(new Intent(CloudMulitUploadManager.UploadAction)
                .putExtra("Action", CloudMulitUploadManager.iPause)
                .putExtra("data", transfer(UL, c).datatoArray()));
        // The folder row disappears once the batch has been handled apart from the paused file.
        assertTrue(runUntil(() -> transfer(UL, ROOT + "/batch") == null));
        assertEquals(DlUlContextInfo.CANCEL, transfer(UL, c).getStatus());
        context.sendBroadcast(new Intent(CloudMulitUploadManager.UploadAction)
                .putExtra("Action", CloudMulitUploadManager.iResume)
                .putExtra("data", transfer(UL, c).datatoArray()));
        assertTrue(runUntil(() -> transfer(UL, c).getStatus() == DlUlContextInfo.DONE));
        assertEquals("c", Host.read(new File(store, "apps/Contacts_App/batch/c.txt")));
        // The stored access token must not appear in any logged message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("baidu-token")));
    }

    @Test
    public void theNotificationCountsTheQueueOpensItsListAndGoesWhenItEmpties() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        cloud.reqDownloadFileFromCloud(APP, ROOT + "/a.txt;;" + ROOT + "/b.txt", local.getPath());
        // Robolectric's shadow returns the notification posted under the service's download id.
        Notification downloads = shadowOf(manager).getNotification(CloudService.mNotifyIDDownload);
        // The text counts queued items: two downloads give "2 Downloads", while one upload below
        // gives the singular "1 Upload".
        assertEquals("2 Downloads", downloads.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what tapping the notification would send; resolving it through the
        // package manager shows the manifest routes it to dlulFileList.
        Intent open = shadowOf(downloads.contentIntent).getSavedIntent();
        assertEquals(dlulFileList.actionDown, open.getAction());
        assertEquals(dlulFileList.class.getName(),
                context.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        File up = new File(local, "up.txt");
        Files.write(up.toPath(), "up".getBytes(UTF_8));
        cloud.reqUploadFileToCloud(APP, up.getPath(), ROOT);
        Notification uploads = shadowOf(manager).getNotification(CloudService.mNotifyIDUpload);
        assertEquals("1 Upload", uploads.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(dlulFileList.actionUpload, shadowOf(uploads.contentIntent).getSavedIntent().getAction());

        // Both notifications are removed once the two queues have drained.
        assertTrue(runUntil(() -> shadowOf(manager).getAllNotifications().isEmpty()));
        assertEquals("b", Host.read(new File(local, "b.txt")));
    }
}
