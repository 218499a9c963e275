/*
 * Tests each Baidu request end to end through the service. The store is a temporary folder that
 * the baidu.pcs.root property points at, and cloud paths under ROOT map to its apps/Contacts_App
 * folder. A typical test fills the store, logs in with login(), lists the app root with sync(),
 * and calls one ICloudService method. It then checks the callback string recorded by Callbacks,
 * the store or local folder, and the Baidu listing table. Named pipes made with mkfifo hold a
 * download or upload mid-transfer so a cancel can arrive while it runs.
 */
package com.melrolia.cloudagent.service.baidu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.melrolia.cloudagent.Callbacks;
import com.melrolia.cloudagent.Host;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.service.CloudService;
import com.melrolia.cloudagent.service.ICloudService;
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

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Each Baidu job through the ICloudService binder with setCloudServer(appid, 2), on the PCS
 * stand-in, whose store is a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduTest {
    /**
     * The appid the callbacks are registered under; it is the second word of every recorded call.
     */
    private static final String APP = "app";
    private static final Uri BAIDU = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
    /**
     * Host.startService sets the agent's Baidu root to this value, so a path such as ROOT +
     * "/a.txt" is store/apps/Contacts_App/a.txt.
     */
    private static final String ROOT = "/Baidu/apps/Contacts_App";

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty call list.
     */
    private final Callbacks callbacks = new Callbacks();
    private ServiceController<CloudService> service;
    private ICloudService cloud;
    private File store;
    private File local;

    @Before
    public void setUp() throws IOException {
        store = folders.newFolder("store");
        local = folders.newFolder("local");
        // Set in every test before any service is created, pointing the agent at this test's own
        // store.
        System.setProperty("baidu.pcs.root", store.getPath());
        // Created up front so that listing ROOT works even when a test stores no files.
        new File(store, "apps/Contacts_App").mkdirs();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The Baidu login app has stored the account with its token; the service logs in as it starts. */
    private void login() throws Exception {
        Host.install(Host.BAIDU_LOGIN);
        // The token is stored as the login package would store it, before the service starts, so
        // the service logs in on its own.
        QueryDBInfo.writeAccoundInfointoDB(context, "Baidu", "user", null, null, "baidu-token");
        service = Host.startService();
        // The start-up login must report status 0 before any request is made.
        assertEquals(0, Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", -1));
        // Cloud number 2 selects Baidu for APP.
        cloud = Host.client(APP, 2, callbacks);
    }

    private void sync() throws Exception {
        // Lists from the app root and waits for status 0; listings send their result more than
        // once, and await takes it once.
        cloud.reqFileList(APP, ROOT);
        callbacks.await("resListFiles app 0");
    }

    private static void mkfifo(File file) throws Exception {
        // Uses the system mkfifo command, so these tests need it on the path; an exit code of 0
        // means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
    }

    @Test
    public void doAuthAnswersWithTheStoredToken() throws Exception {
        Host.install(Host.BAIDU_LOGIN);
        service = Host.startService();
        cloud = Host.client(APP, 2, callbacks);
        // The token is written after binding, and doAuth reads it on request, so the login
        // broadcast still follows.
        QueryDBInfo.writeAccoundInfointoDB(context, "Baidu", "user", null, null, "baidu-token");
        cloud.doAuth(APP, 2);
        assertEquals("Baidu", Host.awaitBroadcast(Host.REGISTER_STATUS).getStringExtra("ServerName"));
        assertTrue(cloud.hasLoginAccount(2));
    }

    @Test
    public void doAuthWithoutATokenAsksForTheLoginScreenAndStartsNoSession() throws Exception {
        Host.install(Host.BAIDU_LOGIN);
        service = Host.startService();
        cloud = Host.client(APP, 2, callbacks);
        cloud.doAuth(APP, 2);
        Host.idle(500, () -> false);
        // With no token stored, doAuth starts the login activity by its action and sends no
        // REGISTER_STATUS broadcast.
        assertEquals("com.melrolia.cloudagent.baidu.Login.ACTION",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void reqFileListSyncsFromTheAppRootThenRefreshesOneFolder() throws Exception {
        login();
        Host.stored(store, "top.txt", "top");
        File old = Host.stored(store, "docs/old.txt", "old");
        Host.stored(store, "docs/deep/deeper.txt", "deeper");
        // The first sync walks every level below the root, so a file two folders down is listed.
        sync();
        assertTrue(Host.listed(BAIDU, ROOT + "/top.txt"));
        assertTrue(Host.listed(BAIDU, ROOT + "/docs/deep/deeper.txt"));

        Host.stored(store, "docs/new.txt", "new");
        assertTrue(old.delete());
        // Listing only docs must pick up the new file and drop the one deleted from the store.
        cloud.reqFileList(APP, ROOT + "/docs");
        callbacks.await("resListFiles app 0");
        assertTrue(Host.listed(BAIDU, ROOT + "/docs/new.txt"));
        assertFalse(Host.listed(BAIDU, ROOT + "/docs/old.txt"));
    }

    @Test
    public void theAutoSyncDropsAFileRemovedTwoLevelsDown() throws Exception {
        login();
        File gone = Host.stored(store, "docs/gone.txt", "gone");
        Host.stored(store, "docs/kept.txt", "kept");
        sync();
        assertTrue(gone.delete());
        // Jumping 15 minutes runs the scheduled sync, which must drop the removed file two levels
        // below the root while keeping its sibling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(Host.idle(10000, () -> !Host.listed(BAIDU, ROOT + "/docs/gone.txt")));
        assertTrue(Host.listed(BAIDU, ROOT + "/docs/kept.txt"));
    }

    @Test
    public void reqQuotaGivesTheBytesStored() throws Exception {
        login();
        Host.stored(store, "a.bin", "1234567890");
        cloud.reqQuota(APP);
        // The ten stored bytes are the usage; the limit 2147483648 is 2^31 bytes, 2 GiB.
        assertEquals("resQuota app 0 10 2147483648", callbacks.await("resQuota"));
    }

    @Test
    public void reqCreateFolderMakesItInTheStoreAndRefusesAnInvalidName() throws Exception {
        login();
        sync();
        cloud.reqCreateFolder(APP, ROOT + "/made");
        assertEquals("resCreateFolder app 0 " + ROOT + "/made", callbacks.await("resCreateFolder"));
        assertTrue(new File(store, "apps/Contacts_App/made").isDirectory());
        assertTrue(Host.listed(BAIDU, ROOT + "/made"));

        cloud.reqCreateFolder(APP, ROOT + "/what?");
        // A name containing "?" is refused with status 1 instead of 0.
        assertTrue(callbacks.await("resCreateFolder").startsWith("resCreateFolder app 1 "));
    }

    @Test
    public void reqUploadFileToCloudStoresTheFileAndNamesTheCloudPath() throws Exception {
        login();
        sync();
        File file = new File(local, "up.txt");
        Files.write(file.toPath(), "uploaded".getBytes(UTF_8));
        // The target is a folder, and the file keeps its name there, so the answer names
        // ROOT/up.txt.
        cloud.reqUploadFileToCloud(APP, file.getPath(), ROOT);
        assertEquals("resUploaded app 0 " + ROOT + "/up.txt", callbacks.await("resUploaded"));
        assertEquals("uploaded", Host.read(new File(store, "apps/Contacts_App/up.txt")));
        assertTrue(Host.listed(BAIDU, ROOT + "/up.txt"));
    }

    @Test
    public void reqUploadFileToCloudOfAFolderGoesThroughTheQueue() throws Exception {
        login();
        sync();
        new File(local, "top/sub").mkdirs();
        Files.write(new File(local, "top/a.txt").toPath(), "a".getBytes(UTF_8));
        Files.write(new File(local, "top/sub/b.txt").toPath(), "b".getBytes(UTF_8));
        cloud.reqUploadFileToCloud(APP, new File(local, "top").getPath(), ROOT);
        // The awaited answer names the deeper file, and by then both files must already be in the
        // store with the folder tree kept.
        assertEquals("resUploaded app 0 " + ROOT + "/top/sub/b.txt", callbacks.await("resUploaded"));
        assertEquals("a", Host.read(new File(store, "apps/Contacts_App/top/a.txt")));
        assertEquals("b", Host.read(new File(store, "apps/Contacts_App/top/sub/b.txt")));
    }

    @Test
    public void reqDownloadFileFromCloudOfAFileAndOfAFolder() throws Exception {
        login();
        Host.stored(store, "b.txt", "bytes of b");
        Host.stored(store, "docs/c.txt", "c");
        Host.stored(store, "docs/sub/d.txt", "d");
        sync();
        cloud.reqDownloadFileFromCloud(APP, ROOT + "/b.txt", local.getPath());
        File b = new File(local, "b.txt");
        // The answer names the local file, in the local folder under the file's own name.
        assertEquals("resDownloaded app 0 " + b, callbacks.await("resDownloaded"));
        assertEquals("bytes of b", Host.read(b));

        // Downloading a folder recreates its tree under the local folder, including the sub
        // folder.
        cloud.reqDownloadFileFromCloud(APP, ROOT + "/docs", local.getPath());
        File d = new File(local, "docs/sub/d.txt");
        assertEquals("resDownloaded app 0 " + d, callbacks.await("resDownloaded"));
        assertEquals("d", Host.read(d));
        assertEquals("c", Host.read(new File(local, "docs/c.txt")));
    }

    @Test
    public void aCancelWhileTheTransferRunsStopsItAndIsReported() throws Exception {
        login();
        // Reading a named pipe blocks until data is written to it, so the download stays running
        // while the test controls the bytes.
        File pipe = new File(store, "apps/Contacts_App/pipe.bin");
        mkfifo(pipe);
        sync();
        cloud.reqDownloadFileFromCloud(APP, ROOT + "/pipe.bin", local.getPath());
        try (OutputStream writer = new FileOutputStream(pipe)) {
            // The pipe opens once the transfer reads from it.
            writer.write(new byte[8192]);
            writer.flush();
            // The cancel is sent after the transfer has received its first 8192 bytes.
            cloud.reqCanceldownload(APP, ROOT + "/pipe.bin");
            writer.write(new byte[8192]);
        }
        // A cancelled download reports status 8.
        assertTrue(callbacks.await("resDownloadcancel").startsWith("resDownloadcancel app 8 "));

        File big = new File(local, "big.bin");
        // 2 MiB, far more than a pipe holds, so the upload cannot finish until the test reads it
        // out.
        Files.write(big.toPath(), new byte[2 * 1024 * 1024]);
        File target = new File(store, "apps/Contacts_App/big.bin");
        // The upload's target in the store is a pipe, so the service's writes block until the test
        // reads them.
        mkfifo(target);
        cloud.reqUploadFileToCloud(APP, big.getPath(), ROOT);
        try (InputStream reader = new BufferedInputStream(new FileInputStream(target))) {
            // The pipe opens once the transfer writes to it, and holds it until read.
            cloud.reqCancelUpload(APP, ROOT + "/big.bin");
            // readAllBytes returns when the writer closes; fewer bytes than the file has show the
            // upload stopped early.
            assertTrue(reader.readAllBytes().length < big.length());
        }
        // The expected string is status 9, progress 0, then the local source and the cloud target.
        assertEquals("resUploadcancel app 9 0 " + big + " " + ROOT + "/big.bin", callbacks.await("resUploadcancel"));
        // The cancelled target is expected to be removed from the store.
        assertFalse(target.exists());
    }

    @Test
    public void reqOpenFileDownloadsACopyToOpen() throws Exception {
        login();
        Host.stored(store, "note.txt", "note");
        sync();
        cloud.reqOpenFile(APP, ROOT + "/note.txt");
        String opened = callbacks.await("resOpenFile app 0 ");
        assertTrue(opened.endsWith("/note.txt text/plain"));
        assertEquals("note", Host.read(new File(opened.split(" ")[3])));
    }

    @Test
    public void reqThumbnailWritesAJpegOfTheImage() throws Exception {
        login();
        File image = new File(store, "apps/Contacts_App/pic.png");
        // A 400 by 300 PNG, wider than it is tall.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", image);
        sync();
        // Asked for a 100 by 100 box, the thumbnail keeps the aspect ratio: 400 by 300 scaled to
        // width 100 gives height 300 × 100 / 400 = 75.
        cloud.reqThumbnail(APP, ROOT + "/pic.png", 100, 100);
        String answer = callbacks.await("resThumbnailPath app 0 ");
        File thumbnail = new File(answer.split(" ")[3]);
        // The format is read from the file's bytes, not from its name.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(thumbnail)).next().getFormatName());
        assertEquals(100, ImageIO.read(thumbnail).getWidth());
        assertEquals(75, ImageIO.read(thumbnail).getHeight());
    }

    @Test
    public void reqRenameRenamesInTheStoreAndTakesAFreeNameWhenTaken() throws Exception {
        login();
        Host.stored(store, "a.txt", "a");
        Host.stored(store, "b.txt", "b");
        Host.stored(store, "c.txt", "c");
        sync();
        cloud.reqRename(APP, ROOT + "/a.txt", ROOT + "/renamed.txt");
        assertEquals("resRename app 0 " + ROOT + "/renamed.txt", callbacks.await("resRename"));
        assertEquals("a", Host.read(new File(store, "apps/Contacts_App/renamed.txt")));
        assertTrue(Host.listed(BAIDU, ROOT + "/renamed.txt"));

        cloud.reqRename(APP, ROOT + "/c.txt", ROOT + "/b.txt");
        // b.txt already exists, so the renamed file takes "b (1).txt" while b.txt keeps its
        // content and c.txt leaves the listing.
        assertEquals("resRename app 0 " + ROOT + "/b (1).txt", callbacks.await("resRename"));
        assertEquals("c", Host.read(new File(store, "apps/Contacts_App/b (1).txt")));
        assertEquals("b", Host.read(new File(store, "apps/Contacts_App/b.txt")));
        assertTrue(Host.listed(BAIDU, ROOT + "/b (1).txt"));
        assertFalse(Host.listed(BAIDU, ROOT + "/c.txt"));

        // An empty new name is refused with status 1, and the file stays where it was.
        cloud.reqRename(APP, ROOT + "/renamed.txt", "");
        assertTrue(callbacks.await("resRename").startsWith("resRename app 1"));
        assertEquals("a", Host.read(new File(store, "apps/Contacts_App/renamed.txt")));
    }

    @Test
    public void reqCopyFileAndReqMoveFile() throws Exception {
        login();
        Host.stored(store, "f.txt", "f");
        Host.stored(store, "docs/d.txt", "d");
        new File(store, "apps/Contacts_App/to").mkdirs();
        new File(store, "apps/Contacts_App/moved").mkdirs();
        sync();
        // Several sources are joined by ";;"; a file and a folder are both copied into the target
        // folder, and the originals stay.
        cloud.reqCopyFile(APP, ROOT + "/f.txt;;" + ROOT + "/docs", ROOT + "/to");
        assertEquals("resCopyFile app 0 " + ROOT + "/to", callbacks.await("resCopyFile"));
        assertEquals("f", Host.read(new File(store, "apps/Contacts_App/to/f.txt")));
        assertEquals("d", Host.read(new File(store, "apps/Contacts_App/to/docs/d.txt")));
        assertTrue(new File(store, "apps/Contacts_App/f.txt").exists());

        // Moving the same sources leaves them only in the target, and the old folder is gone from
        // both the store and the listing.
        cloud.reqMoveFile(APP, ROOT + "/f.txt;;" + ROOT + "/docs", ROOT + "/moved");
        assertEquals("resMoveFile app 0 " + ROOT + "/moved", callbacks.await("resMoveFile"));
        assertEquals("f", Host.read(new File(store, "apps/Contacts_App/moved/f.txt")));
        assertEquals("d", Host.read(new File(store, "apps/Contacts_App/moved/docs/d.txt")));
        assertFalse(new File(store, "apps/Contacts_App/docs").exists());
        assertFalse(Host.listed(BAIDU, ROOT + "/docs/d.txt"));
    }

    @Test
    public void reqDeleteRemovesEachPathJoinedBySemicolons() throws Exception {
        login();
        Host.stored(store, "x.txt", "x");
        Host.stored(store, "y/z.txt", "z");
        Host.stored(store, "kept.txt", "k");
        sync();
        cloud.reqDelete(APP, ROOT + "/x.txt;;" + ROOT + "/y");
        // The answer carries only the status; it names no path.
        assertEquals("resDelete app 0", callbacks.await("resDelete"));
        assertFalse(new File(store, "apps/Contacts_App/x.txt").exists());
        assertFalse(new File(store, "apps/Contacts_App/y").exists());
        assertFalse(Host.listed(BAIDU, ROOT + "/y/z.txt"));
        assertTrue(Host.listed(BAIDU, ROOT + "/kept.txt"));

        // The file is removed from the store while still listed, so the later delete request fails
        // with status 1.
        assertTrue(new File(store, "apps/Contacts_App/kept.txt").delete());
        cloud.reqDelete(APP, ROOT + "/kept.txt");
        assertEquals("resDelete app 1", callbacks.await("resDelete"));
    }

    @Test
    public void logoutServerForgetsTheAccountAndListing() throws Exception {
        login();
        Host.stored(store, "a.txt", "a");
        sync();
        // Logging out of cloud 2 sends serverLoginout, forgets the account and clears its listing
        // rows.
        cloud.LogoutServer(2);
        callbacks.await("serverLoginout");
        assertFalse(cloud.hasLoginAccount(2));
        assertFalse(Host.listed(BAIDU, ROOT + "/a.txt"));
    }

    @Test
    public void theMangoLoginAloneListsTheMangoRoot() throws Exception {
        // Only the mangologin package is installed here; the test expects the service to list the
        // folder under apps that the request names.
        Host.install("com.melrolia.cloudagent.mangologin");
        File file = new File(store, "apps/芒果云/m.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "m".getBytes(UTF_8));
        QueryDBInfo.writeAccoundInfointoDB(context, "Baidu", "user", null, null, "baidu-token");
        service = Host.startService();
        cloud = Host.client(APP, 2, callbacks);
        // The listing is asked for right away, without waiting for the start-up login broadcast.
        cloud.reqFileList(APP, "/Baidu/apps/芒果云");
        callbacks.await("resListFiles app 0");
        assertTrue(Host.listed(BAIDU, "/Baidu/apps/芒果云/m.txt"));
    }
}
