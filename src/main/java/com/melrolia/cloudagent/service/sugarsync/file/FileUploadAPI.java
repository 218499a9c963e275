/*
 * Streams a local file to a remote URL with an authorised, chunked PUT. After each block of up to
 * 8 KiB it reports progress to a Handler, and another thread can stop the transfer between blocks.
 * mUploadStatus is true while an upload runs, and mStopUpload, set through setStopUpload, is
 * checked before each read. After the body is sent, the reply is read in full, a cancel message
 * follows if a stop was requested, and statuses above 299 raise an IOException.
 */
package com.melrolia.cloudagent.service.sugarsync.file;

import android.os.Message;
import android.util.Log;

import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;
import com.melrolia.cloudagent.service.util.MessageParameter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class FileUploadAPI {
	private static final String TAG="Cloud_Upload";
    private static final boolean DBG = false;
	public volatile boolean mStopUpload = false;
	public boolean mUploadStatus = false;
	
	public boolean uploadStatus(){
		return mUploadStatus;
	}
	
	public void setStopUpload(boolean is){
		mStopUpload = is;
		Log.e(TAG,"setStopUpload mStopUpload="+mStopUpload);
	}
	
	public boolean getStopUpload(){
		Log.e(TAG,"getStopUpload mStopUpload="+mStopUpload);
		return mStopUpload;
	}
	
    public HttpResponse uploadFile(String fileDataUrl, String localFilePath, String accessToken, MessageParameter msg) throws IOException{
    	mUploadStatus = true;
		File input = new File(localFilePath);
    	HttpURLConnection conn = ConnUtil.getConnect(fileDataUrl, "PUT", accessToken);
    	// The whole file length is given as the chunk length; a length of 0 makes
    	// HttpURLConnection fall back to its default chunk size.
    	conn.setChunkedStreamingMode((int)input.length());
    	conn.setConnectTimeout(30000);
    	conn.connect();
    	DataOutputStream out = new DataOutputStream(conn.getOutputStream());
    	FileInputStream in = new FileInputStream(input);
    	
    	byte buffer[] = new byte[8*1024];
    	int len = -1;
    	long isize = input.length();
    	long idsize = 0;
    	Log.e(TAG,"Upload File Size = "+isize);
    	
    	int pp = 6;
    	while(!mStopUpload){
    		if((len = in.read(buffer)) != -1){
    			out.write(buffer,0,len);
    			out.flush();
    			idsize = idsize + len;
    			msg.userinfo.setDoingFileSize(idsize);
    			msg.userinfo.setStatus(msg.miStatus);
    			// Example: after two full blocks of a 20480-byte file, 16384*100/20480 gives
    			// progress 80.
    			msg.userinfo.setProgress((int)(idsize*100/isize));
	    		Message msg1 = Message.obtain(msg.mHandler, msg.miStatus, msg.userinfo);
	            msg.mHandler.sendMessage(msg1);
	            if(pp>95)
	            	pp=pp+2;
	            else
	            	pp=pp+6;
	            
    		}
    		else break;
    		
    	}

    	Log.d(TAG,"Upload Total File Size = "+idsize + " len = "+len + " mStopUpload="+mStopUpload + " localFilePath="+localFilePath);
    	in.close();
    	out.close();

		InputStream is = conn.getInputStream();
		int ch;
		StringBuffer strb = new StringBuffer();
		// Each byte becomes one char, so the logged reply is exact only for single-byte text. The
		// reply is logged here but never returned.
		for(int iii=0;(ch=is.read())!=-1;iii++){
			strb.append((char)ch);
			Log.e(TAG,"Upload Response = "+strb+" iii="+iii);
		}
		Log.e(TAG,"Upload Response = "+strb);
		// A stop sends status 9 with the progress reached, after the partial body has already been
		// sent and the reply read.
		if(mStopUpload){
			msg.userinfo.setStatus(9);
        	msg.userinfo.setProgress((int)(idsize*100/isize));
        	Message msg1 = Message.obtain(msg.mHandler, CloudStorageAccess.CLOUD_UPLOAD_CANCEL, msg.userinfo);
        	msg.mHandler.sendMessage(msg1);
		}
		int statusCode = conn.getResponseCode();
		Map<String, List<String>> headers = conn.getHeaderFields();
    	mUploadStatus = false;
		if(statusCode > 299){
			throw new IOException("Request URL Fail... conn.getResponseCode()=" + conn.getResponseCode());
		}
		out.close();
		is.close();
		// The stop flag is cleared only once the status check has passed.
		mStopUpload = false;
		return new HttpResponse(statusCode, null, headers);
    }
}
