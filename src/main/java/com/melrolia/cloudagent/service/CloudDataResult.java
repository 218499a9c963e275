/*
 * Holds the outcome of one cloud operation: the app id it belongs to, a status code from the
 * constants below, progress, quota figures, source and target paths, MIME type, target Uri, server
 * name and access token. It is a plain mutable holder filled through setters. The copy constructor
 * gives an independent holder, so later setter calls on either object leave the other unchanged.
 */
package com.melrolia.cloudagent.service;

import android.net.Uri;

public class CloudDataResult {
	/**
	 * The "0" default is always overwritten, because each constructor assigns the caller's id,
	 * which may be null.
	 */
	private String APPID = "0";	
	private String data = null;
	private String strMIMEType = null;
	private String strTargetFilePath = null;    
	private String strSourceFilePath = null;	
	private Uri mTargetUri = null;
	private int miStatus = 0;
    private int miProgress = 0;  
    private long mUsage = 0;  /* Total space used in the cloud server */
    private long mLimit = 0;  /* Total space available for Agent */
    private long mDoingFileSize = 0;
    private String mServerName = null;
    private String mAccessToken = null;
    
    /**
     * Status codes stored in miStatus. Values 6 to 9 equal the CLOUD_DOWNLOADING to
     * CLOUD_UPLOAD_CANCEL message codes in CloudStorageAccess, so one number can serve as both a
     * message code and a status.
     */
    public static final int   SUCCESS = 0,
    						  FAIL = 1,
    						  FILENOTFOND=2,
    						  CONNECTFAIL=3,
    						  FILEISNOTSUPPORTTHUMNAIL=4,
                              THEFILEISNOTPRESENTONSERVER=5,
    						  CLOUD_DOWNLOADING=6,
                              CLOUD_UPLOADING=7,
    						  CLOUD_DOWNLOAD_CANCEL=8,
    						  CLOUD_UPLOAD_CANCEL=9,
    						  NOLOGINININFO=10,
    						  LOGINFAIL = 11,
    						  WAITLISTFILES = 12, 
    						  STORAGEERROR = 13,
    						  USERCANCEL = 14, 
    						  CLOUDSERVERNOTSUPPORT = 15;
 
    /**
     * Starts in SUCCESS with no server name, so getServerName returns null until setServerName is
     * called.
     */
    public CloudDataResult(String appid) {
    	APPID = appid;
    	miStatus = SUCCESS;    	
	}    
    
    public CloudDataResult(String appid,String ServerName) {
    	APPID = appid;
    	miStatus = SUCCESS;
    	mServerName = ServerName;
	}   
    
    /**
     * Copies fields one by one, and the String and Uri references are shared rather than
     * duplicated. A field added to the class is left at its default in copies unless it is also
     * assigned here.
     */
    public CloudDataResult(CloudDataResult data) {
    	this.APPID = data.APPID;
    	this.data = data.data;
    	this.strMIMEType = data.strMIMEType;
    	this.strTargetFilePath = data.strTargetFilePath;
    	this.strSourceFilePath = data.strSourceFilePath;
    	this.mTargetUri = data.mTargetUri;
    	this.miStatus = data.miStatus;
    	this.miProgress = data.miProgress;    	
    	this.mUsage = data.mUsage;
    	this.mLimit = data.mLimit;
    	this.mDoingFileSize = data.mDoingFileSize;
    	this.mServerName = data.mServerName;
    	this.mAccessToken = data.mAccessToken;
	}   
    
    public String getServerName(){
    	return mServerName;
    }   
    
    public String getAccessToken(){
    	return mAccessToken;
    }
    
    public String getAppID() {
		return APPID;
	}
    
    
	public String getMIMEType() {
		return strMIMEType;
	}
	public int getStatus() {
		return miStatus;
	}
    public int getProgress() {
		return miProgress;
	}
    public long getUsage() {
		return mUsage;
	}
    public long getLimit() {
    	return mLimit;
    }	
    public String getTargetFilePath() {
		return strTargetFilePath;
	}
    
    public String getSourcePath() {
		return strSourceFilePath;
	}    
    
    public String getDataResult() {
		return data;
	}    
    
	public void setDataResult(String l_data) {
		data = l_data;		
	}
	
	public void setTargetUri(Uri uri) {
		mTargetUri = uri;		
	}

    public void setMIMEType(String l_data) {
    	strMIMEType = l_data;		
    }

    
    public void setSourceFilePath (String rSource){    	
    	strSourceFilePath = rSource;
    }
    
	public void setTargetFilePath(String l_data) {
		strTargetFilePath = l_data;
		
	}

	public void setStatus(int data){
		miStatus = data;
	}

	/**
	 * Stored as given with no range check, so the caller decides what scale the value uses.
	 */
	public void setProgress(int data){
		miProgress = data;
	}

	/**
	 * Usage and limit are kept separately, so free space has to be worked out by the reader, for
	 * example limit 1000 minus usage 400 gives 600.
	 */
	public void setUsage(long data){
		mUsage = data;
	}
	
	public void setLimit(long data){
		mLimit = data;
	}	
	
	public void setAccessToken(String data){
		mAccessToken = data;
	}
	
	public void setDoingFileSize(long data){
		mDoingFileSize = data;
	}
	
	
	public void setAPPID(String data){
		APPID = data;
	}
	
	
	public Uri getTargetUri() {
		return mTargetUri;
	}	
	
	public long getDoingFileSize() {
		return mDoingFileSize;
	}
	
	public void setServerName(String data) {
		mServerName = data;
	}
	
}
