/*
 * Stand-in for the Baidu PCS client SDK, which no registry serves; see BaiduPCSClient.
 */
package com.baidu.pcs;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The requests and replies of BaiduPCSClient.
 */
public class BaiduPCSActionInfo {

    /** The outcome of a call: errorCode 0 on success, else the service's code and message. */
    public static class PCSSimplefiedResponse {
        public int errorCode;
        public String message;
    }

    /** One entry of the store: its PCS path, whether it is a folder, its size and mtime in seconds. */
    public static class PCSCommonFileInfo {
        public String path;
        public boolean isDir;
        public long size;
        public long mTime;
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCommonFileInfo> list;
    }

    public static class PCSQuotaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public long total;
        public long used;
    }

    /** A source path and, for a rename the new name, for a copy or move the target path. */
    public static class PCSFileFromToInfo {
        public String from;
        public String to;
    }

    public static class PCSFileFromToResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSThumbnailResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public Bitmap bitmap;
    }
}
