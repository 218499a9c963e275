/*
 * Stand-in for the Baidu PCS client SDK and Baidu's storage together, which no registry serves
 * and which cannot be reached here. The cloud is the local folder named by the system property
 * baidu.pcs.root: the PCS path /apps/x/y is the file apps/x/y below it. The quota's total is the
 * system property baidu.pcs.quota, in bytes.
 */
package com.baidu.pcs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Works on the store folder as the service works on its storage. A call without an access token,
 * on a path outside /apps/ or on a missing source answers with the service's error code.
 */
public class BaiduPCSClient {
    private static final int ERROR_TOKEN = 110;
    private static final int ERROR_EXISTS = 31061;
    private static final int ERROR_NAME = 31062;
    private static final int ERROR_NOT_AUTHORIZED = 31064;
    private static final int ERROR_NOT_FOUND = 31066;
    private static final int ERROR_NOT_IMAGE = 31023;
    private static final int ERROR_STOPPED = 31299;
    private static final int ERROR_IO = 31021;

    private static final long DEFAULT_QUOTA = 2L * 1024 * 1024 * 1024;

    private String mAccessToken;

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /**
     * The by argument is ignored in this stub: entries always come sorted by file name, and desc
     * only reverses that order, whereas the service sorts the listing by the name, time or size
     * that by asks for.
     */
    public PCSListInfoResponse list(String path, String by, String order) {
        PCSListInfoResponse response = new PCSListInfoResponse();
        File folder = resolve(path, response.status);
        if (folder != null && !folder.isDirectory()) {
            fail(response.status, ERROR_NOT_FOUND, "file does not exist");
        } else if (folder != null) {
            String[] names = folder.list();
            Arrays.sort(names);
            response.list = new ArrayList<PCSCommonFileInfo>();
            for (String name : names) {
                File file = new File(folder, name);
                PCSCommonFileInfo info = new PCSCommonFileInfo();
                info.path = path.replaceAll("/+$", "") + "/" + name;
                info.isDir = file.isDirectory();
                info.size = info.isDir ? 0 : file.length();
                info.mTime = file.lastModified() / 1000;
                response.list.add(info);
            }
            if ("desc".equalsIgnoreCase(order)) {
                Collections.reverse(response.list);
            }
        }
        return response;
    }

    public PCSFileInfoResponse makeDir(String path) {
        PCSFileInfoResponse response = new PCSFileInfoResponse();
        File folder = resolve(path, response.status);
        if (folder != null && folder.exists()) {
            fail(response.status, ERROR_EXISTS, "file already exists");
        } else if (folder != null && !folder.mkdirs()) {
            fail(response.status, ERROR_IO, "cannot create " + path);
        }
        return response;
    }

    /** Stores the local file at the path, in place of whatever the path held. */
    public PCSFileInfoResponse uploadFile(String localFile, String path, BaiduPCSStatusListener listener) {
        PCSFileInfoResponse response = new PCSFileInfoResponse();
        File target = resolve(path, response.status);
        File source = new File(localFile);
        if (target != null && !source.isFile()) {
            fail(response.status, ERROR_NOT_FOUND, "local file does not exist: " + localFile);
        } else if (target != null) {
            transfer(source, target, listener, response.status);
        }
        return response;
    }

    public PCSSimplefiedResponse downloadFileFromStream(String path, String localFile,
            BaiduPCSStatusListener listener) {
        PCSSimplefiedResponse response = new PCSSimplefiedResponse();
        File source = resolve(path, response);
        if (source != null && !source.exists()) {
            fail(response, ERROR_NOT_FOUND, "file does not exist");
        } else if (source != null) {
            transfer(source, new File(localFile), listener, response);
        }
        return response;
    }

    public PCSSimplefiedResponse deleteFile(String path) {
        PCSSimplefiedResponse response = new PCSSimplefiedResponse();
        File file = resolve(path, response);
        if (file != null && !file.exists()) {
            fail(response, ERROR_NOT_FOUND, "file does not exist");
        } else if (file != null) {
            delete(file);
        }
        return response;
    }

    /** Gives each source the name in its "to", in the same folder. */
    public PCSFileFromToResponse rename(List<PCSFileFromToInfo> info) {
        PCSFileFromToResponse response = new PCSFileFromToResponse();
        for (PCSFileFromToInfo item : info) {
            if (item.to.contains("/")) {
                fail(response.status, ERROR_NAME, "file name is invalid: " + item.to);
                break;
            }
            String to = item.from.substring(0, item.from.lastIndexOf('/') + 1) + item.to;
            if (!moveOrCopy(item.from, to, true, response.status)) {
                break;
            }
        }
        return response;
    }

    public PCSFileFromToResponse copy(List<PCSFileFromToInfo> info) {
        return moveOrCopy(info, false);
    }

    public PCSFileFromToResponse move(List<PCSFileFromToInfo> info) {
        return moveOrCopy(info, true);
    }

    /** used is the bytes stored. */
    public PCSQuotaResponse quota() {
        PCSQuotaResponse response = new PCSQuotaResponse();
        if (hasToken(response.status)) {
            response.total = Long.getLong("baidu.pcs.quota", DEFAULT_QUOTA);
            response.used = size(new File(System.getProperty("baidu.pcs.root")));
        }
        return response;
    }

    /** The image at the path, scaled to fit width by height; it is never enlarged. */
    public PCSThumbnailResponse thumbnail(String path, int quality, int width, int height) {
        // The quality argument is ignored in this stub, which only rescales the decoded image,
        // whereas the service uses it as the compression quality of the thumbnail it returns.
        PCSThumbnailResponse response = new PCSThumbnailResponse();
        File file = resolve(path, response.status);
        if (file != null && !file.isFile()) {
            fail(response.status, ERROR_NOT_FOUND, "file does not exist");
        } else if (file != null) {
            Bitmap image = BitmapFactory.decodeFile(file.getPath());
            if (image == null) {
                fail(response.status, ERROR_NOT_IMAGE, "file is not an image");
            } else {
                float scale = Math.min(1f, Math.min(width / (float) image.getWidth(),
                        height / (float) image.getHeight()));
                response.bitmap = Bitmap.createScaledBitmap(image,
                        Math.max(1, Math.round(image.getWidth() * scale)),
                        Math.max(1, Math.round(image.getHeight() * scale)), true);
            }
        }
        return response;
    }

    private PCSFileFromToResponse moveOrCopy(List<PCSFileFromToInfo> info, boolean move) {
        PCSFileFromToResponse response = new PCSFileFromToResponse();
        for (PCSFileFromToInfo item : info) {
            if (!moveOrCopy(item.from, item.to, move, response.status)) {
                break;
            }
        }
        return response;
    }

    private boolean moveOrCopy(String from, String to, boolean move, PCSSimplefiedResponse status) {
        File source = resolve(from, status);
        File target = source == null ? null : resolve(to, status);
        if (target == null) {
            return false;
        }
        if (!source.exists()) {
            fail(status, ERROR_NOT_FOUND, "file does not exist: " + from);
            return false;
        }
        if (target.exists()) {
            fail(status, ERROR_EXISTS, "file already exists: " + to);
            return false;
        }
        target.getParentFile().mkdirs();
        if (move ? source.renameTo(target) : copyTree(source, target)) {
            return true;
        }
        fail(status, ERROR_IO, "cannot write " + to);
        return false;
    }

    private boolean copyTree(File source, File target) {
        if (source.isDirectory()) {
            boolean done = target.mkdirs();
            for (String name : source.list()) {
                done &= copyTree(new File(source, name), new File(target, name));
            }
            return done;
        }
        PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        transfer(source, target, null, status);
        return status.errorCode == 0;
    }

    /**
     * Copies in chunks with plain streams, since the listener may interrupt this thread. Progress
     * of a known total goes out at most once a progressInterval and once at the end; once
     * toContinue answers false the copy stops and its partial target is removed.
     */
    private void transfer(File source, File target, BaiduPCSStatusListener listener,
            PCSSimplefiedResponse status) {
        long total = source.length();
        long done = 0;
        long reported = System.currentTimeMillis();
        boolean stopped = false;
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (listener != null && !listener.toContinue()) {
                    stopped = true;
                    break;
                }
                if (listener != null && total > 0
                        && System.currentTimeMillis() - reported >= listener.progressInterval()) {
                    listener.onProgress(done, total);
                    reported = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            fail(status, ERROR_IO, e.toString());
            return;
        }
        if (stopped) {
            target.delete();
            fail(status, ERROR_STOPPED, "transfer stopped");
        } else if (listener != null && total > 0) {
            listener.onProgress(done, total);
        }
    }

    /**
     * The store file of a PCS path; null, with the error set, without a token or outside /apps/.
     */
    private File resolve(String path, PCSSimplefiedResponse status) {
        if (!hasToken(status)) {
            return null;
        }
        File root = new File(System.getProperty("baidu.pcs.root"));
        try {
            File file = new File(root, String.valueOf(path));
            if (path != null && file.getCanonicalPath()
                    .startsWith(new File(root, "apps").getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            // an unreadable path is outside the store
        }
        fail(status, ERROR_NOT_AUTHORIZED, "file is not authorized: " + path);
        return null;
    }

    private boolean hasToken(PCSSimplefiedResponse status) {
        if (mAccessToken == null || mAccessToken.isEmpty()) {
            fail(status, ERROR_TOKEN, "Access token invalid or no longer valid");
            return false;
        }
        return true;
    }

    private static void fail(PCSSimplefiedResponse status, int errorCode, String message) {
        status.errorCode = errorCode;
        status.message = message;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }
}
