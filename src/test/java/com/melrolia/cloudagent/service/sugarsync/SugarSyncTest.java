/*
 * Runs each SugarSync job a client app can request through the ICloudService binder, against the
 * SugarSync server that Host.SUGARSYNC runs, with its API address in the sugarsync.api property.
 * Each test registers a new random user. login stores that user's account, starts the service,
 * waits for a successful login broadcast and binds a client. The test then sets up server content
 * directly over HTTP with the agent's own access token (send, addFolder, addFile). It checks both
 * the callback strings that callbacks records and the server state it reads back through find and
 * the XPath helper value. The doAuth and create-new tests skip login, so they can start the
 * service and bind before an account exists.
 */
package com.melrolia.cloudagent.service.sugarsync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.cloudagent.Callbacks;
import com.melrolia.cloudagent.Host;
import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.service.CloudService;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.sugarsync.util.XmlUtil;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Each SugarSync job through the ICloudService binder, as a client app drives it, against the
 * SugarSync stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncTest {
    private static final String APP = "app";
    /**
     * Listing table for the SugarSync account; Host.listed checks cloud paths in it.
     */
    private static final Uri SUGARSYNC = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;
    /**
     * Cloud path of the user's magic briefcase folder, under which each test places its files.
     */
    private static final String MB = "/SugarSync/magicBriefcase";

    /**
     * Local folder for uploads and downloads, recreated for each test.
     */
    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Callbacks callbacks = new Callbacks();
    /**
     * Evaluates XPath over the server's XML; value and find use it.
     */
    private final XmlUtil xml = new XmlUtil();
    private String email;
    private ServiceController<CloudService> service;
    private ICloudService cloud;

    @Before
    public void setUp() {
        // A random address gives each test its own server user, so accounts from other tests on
        // the same Host.SUGARSYNC never collide.
        email = UUID.randomUUID() + "@example.com";
        Host.SUGARSYNC.addUser(email, "secret");
        Host.install(Host.SUGARSYNC_LOGIN);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The login app has stored the account; the service logs in as it starts. */
    private void login() throws Exception {
        // Email and password are stored the way the login app would store them; the doAuth test
        // shows that after login the password column is cleared and a refresh token is stored.
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", email, "secret", null, null);
        service = Host.startService();
        // STATUS 0 means the login succeeded; -1 as the default makes a missing extra fail the
        // check.
        assertEquals(0, Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", -1));
        cloud = Host.client(APP, 1, callbacks);
    }

    private void sync() throws Exception {
        cloud.reqFileList(APP, "/SugarSync");
        // Listing from "/SugarSync" and waiting for status 0 fills the listing table that
        // path-based requests rely on.
        callbacks.await("resListFiles app 0");
    }

    private File localFile(String name, String text) throws IOException {
        File file = new File(local.getRoot(), name);
        // Creates parent folders, so nested names such as "up/sub/b.txt" work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image of the given size as JPEG; the size is what the upload and
        // thumbnail tests check.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    // The server as another client of the same user sees it, with the agent's access token.

    private byte[] send(String method, String url, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Signs each request with the access token stored in the agent's database.
        conn.setRequestProperty("Authorization", QueryDBInfo.getDBAccessTokenToken(context, "SugarSync"));
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // Any status of 300 or above fails the test, with the URL and code in the message.
        assertTrue(url + " " + conn.getResponseCode(), conn.getResponseCode() < 300);
        // Create calls answer with a Location header, so a POST returns the new item's ref; for
        // example, addFolder's POST returns the new folder's ref.
        if (conn.getHeaderField("Location") != null) {
            return conn.getHeaderField("Location").getBytes(UTF_8);
        }
        // A 204 answer has no body, so null is returned for it.
        return conn.getResponseCode() == 204 ? null : conn.getInputStream().readAllBytes();
    }

    private String get(String url) throws IOException {
        return new String(send("GET", url, null), UTF_8);
    }

    private String magicBriefcase() throws Exception {
        // Reads the user document and takes its magic briefcase ref.
        return value(get(System.getProperty("sugarsync.api") + "/user"), "/user/magicBriefcase");
    }

    private String value(String document, String xpath) throws Exception {
        // First XPath match, or null when nothing matches, which lets find report a missing entry
        // as null.
        List<String> values = xml.getNodeValues(document, xpath);
        return values.isEmpty() ? null : values.get(0);
    }

    private String addFolder(String folderRef, String name) throws IOException {
        // POSTs folder XML to the parent's ref; the result is the new folder's ref, taken from
        // Location.
        return new String(send("POST", folderRef,
                ("<folder><displayName>" + name + "</displayName></folder>").getBytes(UTF_8)), UTF_8);
    }

    private String addFile(String folderRef, String name, String mediaType, byte[] data) throws IOException {
        // A file takes two requests: the POST creates the entry and returns its ref, then the PUT
        // to ref + "/data" stores the bytes.
        String ref = new String(send("POST", folderRef, ("<file><displayName>" + name
                + "</displayName><mediaType>" + mediaType + "</mediaType></file>").getBytes(UTF_8)), UTF_8);
        send("PUT", ref + "/data", data);
        return ref;
    }

    /** The ref of the entry with that name in the folder, or null. */
    private String find(String folderRef, String name) throws Exception {
        // Two lookups: the folder document gives the URL of its contents, and the contents are
        // searched by displayName for the entry's ref.
        String contents = get(value(get(folderRef), "/folder/contents"));
        return value(contents, "/collectionContents/*[displayName='" + name + "']/ref");
    }

    @Test
    public void doAuthLogsInWithTheStoredAccount() throws Exception {
        // Here the service starts and the client binds before any account row exists; doAuth then
        // logs in with the row written afterwards.
        service = Host.startService();
        cloud = Host.client("CLOUD_LOGIN", 1, callbacks);
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", email, "secret", null, null);
        cloud.doAuth("CLOUD_LOGIN", 1);
        assertEquals(0, Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", -1));
        assertNotNull(QueryDBInfo.getDBAccessTokenToken(context, "SugarSync"));
        // The server's user document names the test's user, which shows the stored token belongs
        // to that user.
        assertEquals(email, value(get(System.getProperty("sugarsync.api") + "/user"), "/user/username"));
        try (Cursor row = context.getContentResolver().query(CloudStoreInfo.AccountInfoColumns.ACCOUNT_URI,
                new String[] {"Password", "Refreshtoken"}, null, null, null)) {
            // After the login the password is no longer stored but a refresh token is.
            assertTrue(row.moveToFirst() && row.isNull(0) && !row.isNull(1));
        }
    }

    @Test
    public void doAuthWithAWrongPasswordFailsAndDropsTheAccount() throws Exception {
        service = Host.startService();
        cloud = Host.client("CLOUD_LOGIN", 1, callbacks);
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", email, "wrong", null, null);
        cloud.doAuth("CLOUD_LOGIN", 1);
        // A default of 0 makes a missing STATUS extra fail this non-zero check.
        assertTrue(Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", 0) != 0);
        // A failed login leaves no account behind.
        assertFalse(cloud.hasLoginAccount(1));
    }

    @Test
    public void createNewMakesTheUserAndLogsIn() throws Exception {
        service = Host.startService();
        cloud = Host.client("CLOUD_CREATENEW", 1, callbacks);
        // This address was never added to the server, so doAuth as CLOUD_CREATENEW has to create
        // the user.
        String newEmail = UUID.randomUUID() + "@example.com";
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", newEmail, "fresh", null, null);
        cloud.doAuth("CLOUD_CREATENEW", 1);
        assertEquals(0, Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", -1));
        assertEquals(newEmail, value(get(System.getProperty("sugarsync.api") + "/user"), "/user/username"));
    }

    @Test
    public void createNewWithATakenEmailFailsAndRemovesItsAccountRow() throws Exception {
        service = Host.startService();
        cloud = Host.client("CLOUD_CREATENEW", 1, callbacks);
        // The address was registered in setUp, so creating it again fails.
        QueryDBInfo.writeAccoundInfointoDB(context, "SugarSync", email, "other", null, null);
        cloud.doAuth("CLOUD_CREATENEW", 1);
        assertTrue(Host.awaitBroadcast(Host.REGISTER_STATUS).getIntExtra("STATUS", 0) != 0);
        assertFalse(cloud.hasLoginAccount(1));
    }

    @Test
    public void reqUserInfoGivesTheUserDocument() throws Exception {
        login();
        cloud.reqUserInfo(APP);
        assertTrue(callbacks.await("resUserInfo app").contains("<username>" + email + "</username>"));
    }

    @Test
    public void reqQuotaGivesTheBytesStoredAndTheLimit() throws Exception {
        login();
        // A 1234-byte file makes the first number in the quota answer 1234; the second number is
        // the limit the server reports.
        addFile(magicBriefcase(), "a.bin", "application/octet-stream", new byte[1234]);
        cloud.reqQuota(APP);
        assertEquals("resQuota app 0 1234 5368709120", callbacks.await("resQuota"));
    }

    @Test
    public void reqFileListSyncsFromTheRootThenRefreshesOneFolder() throws Exception {
        login();
        String docs = addFolder(magicBriefcase(), "docs");
        String old = addFile(docs, "old.txt", "text/plain", "old".getBytes(UTF_8));
        addFile(magicBriefcase(), "top.txt", "text/plain", "top".getBytes(UTF_8));
        // A sync from the root reaches nested entries such as docs/old.txt, and sets LastModified
        // on the briefcase row.
        sync();
        assertTrue(Host.listed(SUGARSYNC, MB + "/top.txt"));
        assertTrue(Host.listed(SUGARSYNC, MB + "/docs/old.txt"));
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(SUGARSYNC,
                new String[] {"LastModified"}, "fullPath=?", new String[] {MB}, null)) {
            assertTrue(row.moveToFirst() && row.getString(0) != null);
        }

        // The server changes behind the agent's back: one file is added and one deleted.
        addFile(docs, "new.txt", "text/plain", "new".getBytes(UTF_8));
        send("DELETE", old, null);
        // Refreshing only docs picks up both changes.
        cloud.reqFileList(APP, MB + "/docs");
        callbacks.await("resListFiles app 0");
        assertTrue(Host.listed(SUGARSYNC, MB + "/docs/new.txt"));
        assertFalse(Host.listed(SUGARSYNC, MB + "/docs/old.txt"));
        // Each await takes the next answer with the prefix, so these lines check the answers that
        // follow in turn, including the ones for a file path given to reqFileList.
        callbacks.await("resListFiles app 12");
        cloud.reqFileList(APP, MB + "/top.txt");
        callbacks.await("resListFiles app 12");
        assertEquals("resListFiles app 1", callbacks.await("resListFiles"));
    }

    @Test
    public void reqCreateFolderMakesItOnTheServerAndRefusesAnInvalidName() throws Exception {
        login();
        sync();
        cloud.reqCreateFolder(APP, MB + "/made");
        assertEquals("resCreateFolder app 0 " + MB + "/made", callbacks.await("resCreateFolder"));
        assertNotNull(find(magicBriefcase(), "made"));
        assertTrue(Host.listed(SUGARSYNC, MB + "/made"));
        // A name containing "&" is accepted and echoed back as given.
        cloud.reqCreateFolder(APP, MB + "/R&D");
        assertEquals("resCreateFolder app 0 " + MB + "/R&D", callbacks.await("resCreateFolder"));
        assertNotNull(find(magicBriefcase(), "R&D"));

        // A name containing "?" is refused with code 1, and nothing is created on the server.
        cloud.reqCreateFolder(APP, MB + "/what?");
        assertTrue(callbacks.await("resCreateFolder").startsWith("resCreateFolder app 1"));
        assertNull(find(magicBriefcase(), "what?"));
    }

    @Test
    public void reqUploadFileToCloudStoresTheBytesAndAnImagesSize() throws Exception {
        login();
        sync();
        File photo = new File(local.getRoot(), "photo.jpg");
        Files.write(photo.toPath(), jpeg(40, 30));
        // A 40 by 30 JPEG is uploaded; the server's file document must then carry height 30 and
        // width 40.
        cloud.reqUploadFileToCloud(APP, photo.getPath(), MB);
        assertEquals("resUploaded app 0 " + MB + "/photo.jpg", callbacks.await("resUploaded"));
        String ref = find(magicBriefcase(), "photo.jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), send("GET", ref + "/data", null));
        assertEquals("30", value(get(ref), "/file/image/height"));
        assertEquals("40", value(get(ref), "/file/image/width"));
    }

    @Test
    public void reqUploadFileToCloudOfAFolderGoesThroughTheQueueAndAMissingFileAnswersTwo() throws Exception {
        login();
        sync();
        localFile("up/a.txt", "a");
        File gone = localFile("up/sub/b.txt", "b");
        cloud.reqUploadFileToCloud(APP, new File(local.getRoot(), "up").getPath(), MB);
        // b.txt is deleted right after the folder request, before the queue reaches it, so its
        // upload answers code 2 while a.txt and the sub folder still reach the server.
        assertTrue(gone.delete());
        assertEquals("resUploaded app 2 " + MB + "/up/sub/b.txt", callbacks.await("resUploaded"));
        String up = find(magicBriefcase(), "up");
        assertEquals("a", get(find(up, "a.txt") + "/data"));
        assertNotNull(find(up, "sub"));
    }

    @Test
    public void reqDownloadFileFromCloudOfAFileWritesItsBytes() throws Exception {
        login();
        addFile(magicBriefcase(), "b.txt", "text/plain", "bytes of b".getBytes(UTF_8));
        sync();
        cloud.reqDownloadFileFromCloud(APP, MB + "/b.txt", local.getRoot().getPath());
        File target = new File(local.getRoot(), "b.txt");
        assertEquals("resDownloaded app 0 " + target, callbacks.await("resDownloaded"));
        assertEquals("bytes of b", Host.read(target));
        // Besides the final answer, the recorded calls include a progress callback at 100 with
        // both paths.
        assertTrue(callbacks.calls.contains("resDownloadprogress app 6 100 " + MB + "/b.txt " + target));
    }

    @Test
    public void reqDownloadFileFromCloudOfAFolderWritesItsTree() throws Exception {
        login();
        String docs = addFolder(magicBriefcase(), "docs");
        addFile(docs, "a.txt", "text/plain", "a".getBytes(UTF_8));
        addFile(addFolder(docs, "sub"), "c.txt", "text/plain", "c".getBytes(UTF_8));
        sync();
        // Downloading a folder rebuilds its tree under the local root; the awaited answer names
        // docs/sub/c.txt.
        cloud.reqDownloadFileFromCloud(APP, MB + "/docs", local.getRoot().getPath());
        File c = new File(local.getRoot(), "docs/sub/c.txt");
        assertEquals("resDownloaded app 0 " + c, callbacks.await("resDownloaded"));
        assertEquals("c", Host.read(c));
        assertEquals("a", Host.read(new File(local.getRoot(), "docs/a.txt")));
    }

    @Test
    public void aCancelStopsTheTransferAndIsReported() throws Exception {
        login();
        addFile(magicBriefcase(), "big.bin", "application/octet-stream", new byte[64 * 1024]);
        sync();
        // A cancel holds until the transfer's next chunk, so one sent just before the request stops it.
        cloud.reqCanceldownload(APP, MB + "/big.bin");
        cloud.reqDownloadFileFromCloud(APP, MB + "/big.bin", local.getRoot().getPath());
        // The cancelled download answers code 8 with the local target, and no local file remains.
        assertTrue(callbacks.await("resDownloadcancel app 8").endsWith(" " + new File(local.getRoot(), "big.bin")));
        assertFalse(new File(local.getRoot(), "big.bin").exists());

        File up = localFile("up.txt", "not sent");
        // Same for an upload: cancelling first makes the request answer code 9, and the server
        // never gets up.txt.
        cloud.reqCancelUpload(APP, MB + "/up.txt");
        cloud.reqUploadFileToCloud(APP, up.getPath(), MB);
        assertEquals("resUploadcancel app 9 0 " + up + " " + MB + "/up.txt", callbacks.await("resUploadcancel"));
        // Polls the server for up to the given time to confirm up.txt never appears.
        assertTrue(Host.idle(5000, () -> find(magicBriefcase(), "up.txt") == null));
    }

    @Test
    public void reqOpenFileDownloadsOnceThenAnswersFromTheLocalCopy() throws Exception {
        login();
        String ref = addFile(magicBriefcase(), "note.txt", "text/plain", "note".getBytes(UTF_8));
        sync();
        cloud.reqOpenFile(APP, MB + "/note.txt");
        String opened = callbacks.await("resOpenFile app 0 ");
        assertTrue(opened.endsWith("/note.txt text/plain"));
        // The fourth word of the answer is the local copy's path.
        String path = opened.split(" ")[3];
        assertEquals("note", Host.read(new File(path)));

        // The file is deleted on the server, so a second identical answer can only come from the
        // local copy.
        send("DELETE", ref, null);
        cloud.reqOpenFile(APP, MB + "/note.txt");
        assertEquals(opened, callbacks.await("resOpenFile"));
    }

    @Test
    public void reqThumbnailGivesAScaledJpegAndRefusesOtherTypes() throws Exception {
        login();
        addFile(magicBriefcase(), "big.jpg", "image/jpeg", jpeg(400, 300));
        addFile(magicBriefcase(), "plain.txt", "text/plain", "text".getBytes(UTF_8));
        sync();
        cloud.reqThumbnail(APP, MB + "/big.jpg", 100, 100);
        String answer = callbacks.await("resThumbnailPath app 0 ");
        // The fourth word of the answer is the thumbnail's local path.
        BufferedImage thumbnail = ImageIO.read(new File(answer.split(" ")[3]));
        // 400 by 300 fitted into 100 by 100 scales by 100/400, giving 100 by 75, so the aspect
        // ratio is kept.
        assertEquals(100, thumbnail.getWidth());
        assertEquals(75, thumbnail.getHeight());

        cloud.reqThumbnail(APP, MB + "/plain.txt", 100, 100);
        // A text file gets code 4 instead of a thumbnail.
        assertTrue(callbacks.await("resThumbnailPath").startsWith("resThumbnailPath app 4 "));
    }

    @Test
    public void reqRenameRenamesOnTheServerAndTakesAFreeNameWhenTaken() throws Exception {
        login();
        String a = addFile(magicBriefcase(), "a.txt", "text/plain", "a".getBytes(UTF_8));
        addFile(magicBriefcase(), "b.txt", "text/plain", "b".getBytes(UTF_8));
        String c = addFile(magicBriefcase(), "c.txt", "text/plain", "c".getBytes(UTF_8));
        sync();
        cloud.reqRename(APP, MB + "/a.txt", MB + "/renamed.txt");
        assertEquals("resRename app 0 " + MB + "/renamed.txt", callbacks.await("resRename"));
        // The same ref under the new name shows the file was renamed, not copied.
        assertEquals(a, find(magicBriefcase(), "renamed.txt"));
        assertTrue(Host.listed(SUGARSYNC, MB + "/renamed.txt"));

        cloud.reqRename(APP, MB + "/c.txt", MB + "/b.txt");
        // b.txt is taken, so c.txt becomes "b (1).txt", and the listing drops the old name.
        assertEquals("resRename app 0 " + MB + "/b (1).txt", callbacks.await("resRename"));
        assertEquals(c, find(magicBriefcase(), "b (1).txt"));
        assertTrue(Host.listed(SUGARSYNC, MB + "/b (1).txt"));
        assertFalse(Host.listed(SUGARSYNC, MB + "/c.txt"));

        cloud.reqRename(APP, MB + "/renamed.txt", MB + "/Q&A.txt");
        assertEquals("resRename app 0 " + MB + "/Q&A.txt", callbacks.await("resRename"));
        assertEquals(a, find(magicBriefcase(), "Q&A.txt"));
        // With c deleted on the server, renaming its listed name fails with code 1.
        send("DELETE", c, null);
        cloud.reqRename(APP, MB + "/b (1).txt", MB + "/gone.txt");
        assertEquals("resRename app 1 " + MB + "/gone.txt", callbacks.await("resRename"));
    }

    @Test
    public void reqCopyFileAndReqMoveFileOfAFileAndOfAFolder() throws Exception {
        login();
        String docs = addFolder(magicBriefcase(), "docs");
        addFile(docs, "d.txt", "text/plain", "d".getBytes(UTF_8));
        String f = addFile(magicBriefcase(), "f.txt", "text/plain", "f".getBytes(UTF_8));
        String to = addFolder(magicBriefcase(), "to");
        sync();
        // Two sources joined by ";;" are copied into to, the docs folder with its contents; f.txt
        // keeps its original ref.
        cloud.reqCopyFile(APP, MB + "/f.txt;;" + MB + "/docs", MB + "/to");
        assertEquals("resCopyFile app 0 " + MB + "/to", callbacks.await("resCopyFile"));
        assertEquals("f", get(find(to, "f.txt") + "/data"));
        assertEquals("d", get(find(find(to, "docs"), "d.txt") + "/data"));
        assertEquals(f, find(magicBriefcase(), "f.txt"));

        // The target folder is made directly on the server, so MB is listed again before the move
        // can find it.
        String moved = addFolder(magicBriefcase(), "moved");
        cloud.reqFileList(APP, MB);
        callbacks.await("resListFiles app 0");
        cloud.reqMoveFile(APP, MB + "/f.txt;;" + MB + "/docs", MB + "/moved");
        assertEquals("resMoveFile app 0 " + MB + "/moved", callbacks.await("resMoveFile"));
        assertEquals("f", get(find(moved, "f.txt") + "/data"));
        assertEquals("d", get(find(find(moved, "docs"), "d.txt") + "/data"));
        assertNull(find(magicBriefcase(), "f.txt"));
        assertNull(find(magicBriefcase(), "docs"));
        assertFalse(Host.listed(SUGARSYNC, MB + "/docs/d.txt"));
    }

    @Test
    public void reqDeleteRemovesEachPathJoinedBySemicolons() throws Exception {
        login();
        addFile(magicBriefcase(), "x.txt", "text/plain", "x".getBytes(UTF_8));
        addFile(addFolder(magicBriefcase(), "y"), "z.txt", "text/plain", "z".getBytes(UTF_8));
        addFile(magicBriefcase(), "kept.txt", "text/plain", "k".getBytes(UTF_8));
        sync();
        // Both paths are deleted, the folder y with its contents, while kept.txt stays listed.
        cloud.reqDelete(APP, MB + "/x.txt;;" + MB + "/y");
        assertEquals("resDelete app 0", callbacks.await("resDelete"));
        assertNull(find(magicBriefcase(), "x.txt"));
        assertNull(find(magicBriefcase(), "y"));
        assertFalse(Host.listed(SUGARSYNC, MB + "/y/z.txt"));
        assertTrue(Host.listed(SUGARSYNC, MB + "/kept.txt"));
    }

    @Test
    public void logoutServerTellsTheClientsAndForgetsTheAccountAndListing() throws Exception {
        login();
        sync();
        // Logging out sends serverLoginout to the clients, drops the account and clears the
        // briefcase from the listing.
        cloud.LogoutServer(1);
        callbacks.await("serverLoginout");
        assertFalse(cloud.hasLoginAccount(1));
        assertFalse(Host.listed(SUGARSYNC, MB));
    }
}
