/*
 * Streams a remote file to a local path over an authorised GET, reporting progress to a Handler
 * and letting another thread stop the transfer. The caller passes the expected size as a string,
 * plus a MessageParameter whose handler, status code and user info each progress message wraps.
 * mDownloadStatus is true while a download runs. mStopDownload, set through setStopDownalod, ends
 * the copy loop after the current block, triggers a cancel message and is then cleared.
 */
package com.melrolia.cloudagent.service.sugarsync.file;

import android.os.Message;
import android.util.Log;

import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;
import com.melrolia.cloudagent.service.util.MessageParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class FileDownloadAPI {
	private static final String TAG="Cloud_Download";
    private static final boolean DBG = true;
	/**
	 * Public flag set from another thread to stop the copy loop.
	 */
	public volatile boolean mStopDownload = false;
	public boolean mDownloadStatus = false;
	
	public boolean downloadStatus(){
		return mDownloadStatus;
	}
	
	public void setStopDownalod(boolean is){
		mStopDownload = is;
		Log.e(TAG," mStopDownload="+mStopDownload);
	}
	
	public boolean getStopDownalod(){
		Log.e(TAG,"getStopUpload mStopUpload="+mStopDownload);
		return mStopDownload;
	}
	
    public HttpResponse downloadFileData(String fileDataURL, String localDownloadPath, String accessToken, String strFileSize, MessageParameter msg) throws IOException{
    	mDownloadStatus = true;
    	HttpURLConnection conn = ConnUtil.getConnect(fileDataURL, "GET", accessToken);
    	if(msg.misNeedResize){
    		// When resizing is asked for, the Accept header carries the MIME type together with
    		// pxmax and pymax limits taken from the message.
    		conn.setRequestProperty("Accept", msg.userinfo.getMIMEType()+"; pxmax=" +msg.mXMax+"; pymax=" +msg.mYMax+";");
    	}
    	conn.setConnectTimeout(30000);
    	conn.connect();
    	if(DBG) {
    		Log.d(TAG, "conn = " + conn.toString() + " File Size:" + conn.getContentLength());
    	}
    	InputStream in  = conn.getInputStream();
    	Log.i(TAG, "DL Filename=" + localDownloadPath);
    	File outFile = new File(localDownloadPath);
    	FileOutputStream out = new FileOutputStream(outFile);
    	
    	byte buffer[] = new byte[8*1024];
    	int len = 0;
    	// Progress is measured against this caller-supplied size, not Content-Length. strFileSize
    	// must parse as a long, or Long.valueOf throws NumberFormatException.
    	long isize = Long.valueOf(strFileSize);
    	long idsize = 0;
    	Log.e(TAG,"download File Size = "+isize+" in="+in.toString());
    	
    	int pp = 6;
    	// An unknown Content-Length (-1, as with a chunked reply) is read to the end too.
    	if(conn.getContentLength()!=0){
	    	while ((len = in.read(buffer)) != -1) {
	    		idsize = idsize + len;
	    		out.write(buffer,0,len);
	    		// Progress reporting and the stop check both sit inside this branch, so with any
	    		// other status the loop always copies the whole stream. Example: 4096 of 16384
	    		// bytes gives 409600/16384 = 25.
	    		if(msg.miStatus == CloudStorageAccess.CLOUD_DOWNLOADING){
		    		msg.userinfo.setDoingFileSize(idsize);
		    		msg.userinfo.setStatus(msg.miStatus);
		    		msg.userinfo.setProgress((int)(idsize*100/isize));
		    		Message msg1 = Message.obtain(msg.mHandler, msg.miStatus, msg.userinfo);
		            msg.mHandler.sendMessage(msg1);
		            if(pp>95)
		            	pp=pp+2;
		            else
		            	pp=pp+6;
		            if(mStopDownload){
		            	break;
		            }
	    		}
	    	}
    	}
    	Log.e(TAG,"download Total File Size = "+idsize + " len = "+len + " mStopDownload="+mStopDownload+" localDownloadPath="+localDownloadPath);
        // A stop leaves the partial file on disk. The cancel message reports status 8 with the
        // progress reached, and the flag is reset so the next call runs normally.
        if((msg.miStatus == CloudStorageAccess.CLOUD_DOWNLOADING) && mStopDownload){
			msg.userinfo.setStatus(8);
	        msg.userinfo.setProgress((int)(idsize*100/isize));
	        Message msg1 = Message.obtain(msg.mHandler, CloudStorageAccess.CLOUD_DOWNLOAD_CANCEL, msg.userinfo);
	        msg.mHandler.sendMessage(msg1);
	        mStopDownload = false;
		}
    	in.close();
    	out.close();
		Integer statusCode = conn.getResponseCode();
		Map<String, List<String>> headers = conn.getHeaderFields();
    	mDownloadStatus = false;
		if(conn.getResponseCode()> 299){
			throw new IOException("Request URL Fail... conn.getResponseCode()=" + conn.getResponseCode());
		}
		return new HttpResponse(statusCode, null, headers);  		
    }

}
