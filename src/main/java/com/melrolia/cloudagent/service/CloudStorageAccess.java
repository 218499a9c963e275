/*
 * Contract for a cloud backend. The backend gets a Context, authenticates, and then serves
 * listing, transfer, resume, cancel, delete, quota, thumbnail, folder, rename, copy, move and
 * logout requests. All request methods return void and most take a Handler. The message codes
 * declared here are the values used to report back through that Handler, as MultidlulThread does
 * with CLOUD_MULITTHREAD_DONE. The appid argument tags which caller or transfer group a request
 * belongs to; the multi-transfer thread passes a group key there.
 */
package com.melrolia.cloudagent.service;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

public interface CloudStorageAccess {
    public final static int Baidu = 0x2;
    public final static int Mango = 0x202;
    public final static int SugarSync = 0x1;

    /**
     * Message codes used as the what value of Handler replies; each operation below has its own
     * code.
     */
    public final static int USERINFO_MSG = 1;
    public final static int AUTH_DONE_MSG = 2;
    public final static int CLOUD_FOLDER_LIST = 3;// Get child of one folder
    public final static int CLOUD_DOWNLOAD = 4;
    public final static int CLOUD_UPLOAD = 5;
    /**
     * These four share the values 6 to 9 with the matching CloudDataResult status constants.
     */
    public final static int CLOUD_DOWNLOADING = 6;
    public final static int CLOUD_UPLOADING = 7;
    public final static int CLOUD_DOWNLOAD_CANCEL = 8;
    public final static int CLOUD_UPLOAD_CANCEL = 9;
    public final static int CLOUD_GET_THUMBNAIL_DONE=10;
    public final static int CLOUD_DELETE=11;
    public final static int CLOUD_GET_QUOTA=12;
    public final static int CLOUD_OPENFILE = 13;
    public final static int CLOUD_CREATEFOLDER= 14;
    public final static int CLOUD_RENAME=15;
    public final static int CLOUD_LOGOUT=16;
    public final static int CLOUD_FILE_COPY=17;
    public final static int CLOUD_FILE_MOVE=18;
    public final static int CLOUD_AutoSyncData=49;
    
    //multi-thread report function
    public final static int CLOUD_MULITTHREAD_DONE=48;
    /**
     * Numbered apart from the per-operation codes 1 to 18, so it cannot collide with them.
     */
    public final static int CLOUD_MULITDLUL_CHECKDB=50;
    
    
    public void setContext(Context cxt);
    public void getUserInfo(Handler handler,String appid) throws IOException;
    public void setToken(String token);
    /**
     * The overload with result and accesstoken lets a caller pass an existing authorization
     * outcome instead of starting a new one.
     */
    public void auth(Handler handler,String appid);
    public void auth(Handler handler, String appid,String result, String accesstoken);
    public void Listfiles(Handler handler,String appid,String path);
    public void DownloadFile(Handler handler,String appid,String strSource,String strDest);
    public void UploadFile(Handler handler,String appid,String srcPath,String trgPath);
    /**
     * MultidlulThread treats a null token as not logged in: it skips queued items and stops
     * waiting on the running one.
     */
    public String getAccessToken();
    public void CancelDownload(Handler handler,String appid,String strSource);
    public void CancelUpload(Handler handler,String appid,String targetpath);
    public void deleteFile(Handler handler,String appid,String path);
    public void getThumbNail(Handler handler, String appid,String uri, int width,int height);
    public void getQuota(Handler handler,String appid);
    public void OpenFile(Handler handler, String appid,String uri);
    public void createNewUser(Handler handler, String appid);
    public void createFolder(Handler handler, String appid,String newFolderName);
    public void doRename(Handler handler,String appid,String strOldName, String strNewName);
    public void doLogout(Handler handler);
    public void copyFile(Handler handler,String appid,String srcUri,String trgsrcPath);
    public void moveFile(Handler handler,String appid,String srcUri,String trgsrcPath);
    public void syncAllfolder();
    
    // Cloud resume function    
    public void resumeDownloadFile(Handler handler,String appid,String strSource,String strDest,long start);
    public void resumeUploadFile(Handler handler,String appid,String strSource,String strDest);

}
