package com.melrolia.cloudagent.service;

import com.melrolia.cloudagent.service.ICloudServiceCallBack;

/**
 * What a client app drives the cloud service with; each request answers through the callbacks
 * registered under the same appid.
 */
interface ICloudService {
    void setCloudServer(String appid, int CloudServer);
    void registerCallback(String appid, ICloudServiceCallBack cb);
    void unregisterCallback(String appid, ICloudServiceCallBack cb);
    int getPid();
    String GetSupportServerName();
    boolean hasLoginAccount(int CloudServer);
    void doAuth(String appid, int CloudServer);
    void LogoutServer(int CloudServer);
    void reqUserInfo(String appid);
    void reqQuota(String appid);
    void reqFileList(String appid, String folderName);
    void reqCreateFolder(String appid, String folderName);
    void reqUploadFileToCloud(String appid, String strSourceFileName, String strTargetFileName);
    void reqDownloadFileFromCloud(String appid, String strSourceFileName, String strTargetFileName);
    void reqCanceldownload(String appid, String strdownloadFileName);
    void reqCancelUpload(String appid, String strUploadFileName);
    void reqOpenFile(String appid, String strFileName);
    void reqThumbnail(String appid, String strFileName, int width, int height);
    void reqDelete(String appid, String fileName);
    void reqRename(String appid, String oriName, String newName);
    void reqCopyFile(String appid, String strOriFilePath, String strTarFollderPath);
    void reqMoveFile(String appid, String strOriFilePath, String strTarFollderPath);
    void reqShareLink(String appid, String strFullPath);
}
