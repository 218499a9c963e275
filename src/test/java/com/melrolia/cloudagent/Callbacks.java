/*
 * Records every callback the service sends through the binder as one space-joined string, such as
 * "resQuota app 0 10 2147483648", and lets a test wait for one to arrive. The res methods may run
 * on service threads while await reads the list on the test thread, so both sides lock the list
 * itself. await pumps the main looper until a call with the given prefix is present, then removes
 * every identical copy of that call. A later await for the same prefix therefore waits for a new
 * call instead of matching an old one.
 */
package com.melrolia.cloudagent;

import com.melrolia.cloudagent.service.ICloudServiceCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A client's callback that records each call as its name followed by its arguments, e.g.
 * "resUploaded 7 0 /SugarSync/magicBriefcase/a.txt", and waits for one to arrive.
 */
public class Callbacks extends ICloudServiceCallBack.Stub {
    /**
     * Calls are kept in arrival order; any code outside this class that reads the list should lock
     * it as add and await do.
     */
    public final List<String> calls = new ArrayList<String>();

    /**
     * Each argument is appended through its string form, so a null shows as "null" and ints and
     * longs appear as decimals; add("resDelete", "app", 0) gives "resDelete app 0".
     */
    private void add(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        // Binder calls can come from the service's worker threads while await is walking the list
        // on the test thread.
        synchronized (calls) {
            calls.add(call.toString());
        }
    }

    /**
     * Runs the main looper until a call starting with the prefix has arrived, and gives it; that
     * call is then forgotten.
     */
    public String await(String prefix) throws Exception {
        // A one-element array lets the lambda hand its result back, since a local it captures must
        // be effectively final.
        String[] found = new String[1];
        // Gives up after 20000 ms. Host.idle runs the main looper and then checks the condition,
        // every 20 ms or so.
        Host.idle(20000, () -> {
            synchronized (calls) {
                // The oldest matching call wins when more than one has arrived.
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        found[0] = call;
                        // A result sent twice on one object, as listings send theirs, is taken once.
                        calls.removeIf(call::equals);
                        // Returning right after removeIf matters: the for-each iterator is never
                        // advanced over the changed list, so no ConcurrentModificationException is
                        // thrown.
                        return true;
                    }
                }
            }
            return false;
        });
        // A timeout leaves found empty, and the error lists everything recorded so far to show
        // what did arrive.
        if (found[0] == null) {
            throw new AssertionError("no " + prefix + " among " + Arrays.toString(calls.toArray()));
        }
        return found[0];
    }

    /**
     * Each res method records its name and then its parameters in declared order, which is the
     * layout tests match on, e.g. resCreateFolder gives "resCreateFolder app 0 <target>".
     */
    public void resUserInfo(String appid, String data) { add("resUserInfo", appid, data); }
    public void resQuota(String appid, int iState, long usage, long limit) { add("resQuota", appid, iState, usage, limit); }
    public void resListFiles(String appid, int iStatus) { add("resListFiles", appid, iStatus); }
    public void resCreateFolder(String appid, int iStatus, String target) { add("resCreateFolder", appid, iStatus, target); }
    public void resDownloadprogress(String appid, int iState, int progress, String source, String target) { add("resDownloadprogress", appid, iState, progress, source, target); }
    public void resUploadprogress(String appid, int iState, int progress, String source, String target) { add("resUploadprogress", appid, iState, progress, source, target); }
    public void resDownloaded(String appid, int iState, String target) { add("resDownloaded", appid, iState, target); }
    public void resUploaded(String appid, int iState, String target) { add("resUploaded", appid, iState, target); }
    public void resDownloadcancel(String appid, int iState, int progress, String source, String target) { add("resDownloadcancel", appid, iState, progress, source, target); }
    public void resUploadcancel(String appid, int iState, int progress, String source, String target) { add("resUploadcancel", appid, iState, progress, source, target); }
    public void resOpenFile(String appid, int iState, String file, String mimeType) { add("resOpenFile", appid, iState, file, mimeType); }
    public void resThumbnailPath(String appid, int iStatus, String file) { add("resThumbnailPath", appid, iStatus, file); }
    public void resDelete(String appid, int iStatus) { add("resDelete", appid, iStatus); }
    public void resRename(String appid, int iStatus, String target) { add("resRename", appid, iStatus, target); }
    public void resCopyFile(String appid, int iStatus, String target) { add("resCopyFile", appid, iStatus, target); }
    public void resMoveFile(String appid, int iStatus, String target) { add("resMoveFile", appid, iStatus, target); }
    public void resShareLink(String appid, int iState, String path) { add("resShareLink", appid, iState, path); }
    /**
     * With no arguments the bare name is recorded, so await("serverLoginout") matches it exactly.
     */
    public void serverLoginout() { add("serverLoginout"); }
}
