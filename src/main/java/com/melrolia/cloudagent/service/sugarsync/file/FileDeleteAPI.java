/*
 * Sends an authorised DELETE to the given URL and returns its status and headers without ever
 * reading a body.
 */
package com.melrolia.cloudagent.service.sugarsync.file;

import android.util.Log;

import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class FileDeleteAPI {
	private static final String TAG="Cloud_Delete";
    public HttpResponse deleteFileData(String fileDataURL, String accessToken) throws IOException{
    	Log.d(TAG, "fileDataURL="+fileDataURL);
    	HttpURLConnection conn = ConnUtil.getConnect(fileDataURL, "DELETE", accessToken);
    	conn.connect();
    	
		Integer statusCode = conn.getResponseCode();
		Map<String, List<String>> headers = conn.getHeaderFields();
		// Any status above 299 becomes an IOException, so a returned response always has a code of
		// 299 or lower.
		if(conn.getResponseCode()> 299){
			throw new IOException("Request URL Fail... conn.getResponseCode()=" + conn.getResponseCode());
		}
		return new HttpResponse(statusCode, null, headers);  		
    }

}
