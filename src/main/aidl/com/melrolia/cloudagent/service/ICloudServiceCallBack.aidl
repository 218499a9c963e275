package com.melrolia.cloudagent.service;

/**
 * The answers the cloud service reports to a client app.
 */
interface ICloudServiceCallBack {
    void resUserInfo(String appid, String data);
    void resQuota(String appid, int iState, long usage, long limit);
    void resListFiles(String appid, int iStatus);
    void resCreateFolder(String appid, int iStatus, String strTargetFileName);
    void resDownloadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resUploadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resDownloaded(String appid, int iState, String strTargetFileName);
    void resUploaded(String appid, int iState, String strTargetFileName);
    void resDownloadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resUploadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resOpenFile(String appid, int iState, String strFileName, String strMIMEType);
    void resThumbnailPath(String appid, int iStatus, String strFileName);
    void resDelete(String appid, int iStatus);
    void resRename(String appid, int iStatus, String strTargetFileName);
    void resCopyFile(String appid, int iStatus, String strTargetFileName);
    void resMoveFile(String appid, int iStatus, String strTargetFileName);
    void resShareLink(String appid, int iState, String strFullPath);
    void serverLoginout();
}
