/*
 * Reads and replaces the metadata behind a resource URL. downloadInfo GETs it and updateInfo PUTs
 * caller-supplied XML, and each returns the status, UTF-8 body and headers in an HttpResponse.
 */
package com.melrolia.cloudagent.service.sugarsync.file;

import android.util.Log;

import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class FileInfoManager {
	private static final String TAG="Cloud_FileInfo";
	public HttpResponse downloadInfo(String fileDataURL, String accessToken) throws IOException { // get
		Log.d(TAG, "downloadInfo fileDataURL=" + fileDataURL);
		HttpURLConnection conn = ConnUtil.getConnect(fileDataURL, "GET", accessToken);
		conn.connect();
		Log.e(TAG,"conn = " + conn.toString());
		// Status and headers are taken before the body is read, but the status check comes after,
		// so a read failure is reported first.
		Integer statusCode = conn.getResponseCode();
		Map<String, List<String>> headers = conn.getHeaderFields();
		String responseBody = null;
		try {
			responseBody = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			// When reading fails, including on error statuses where getInputStream throws, only
			// the exception text is kept, not the status code.
			throw new IOException("Request URL Fail..." + e);
		}
		if(conn.getResponseCode()> 299){
			throw new IOException("Request URL Fail... conn.getResponseCode()=" + conn.getResponseCode());
		}
		Log.d(TAG, "downloadInfo (conn.getResponseCode()  = " + conn.getResponseCode());
		return new HttpResponse(statusCode, responseBody, headers);
	}
	
	public HttpResponse updateInfo(String fileDataURL, String accessToken, String reqXml) throws IOException{ //put xml data
		Log.d(TAG, "updateInfo fileDataURL=" + fileDataURL);
		HttpURLConnection conn = ConnUtil.getConnect(fileDataURL, "PUT", accessToken);
    	conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
    	// No explicit connect() is needed: getOutputStream opens the connection and
    	// getResponseCode sends the written XML.
    	OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
    	out.write(reqXml);
    	out.flush();
    	Integer statusCode = conn.getResponseCode();
    	String responseBody = null;
    	try {
    		responseBody = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			throw new IOException("Request URL Fail..." + e);
		}
    	
    	Map<String,List<String>> headers = conn.getHeaderFields();
		out.close();
    	// Statuses of 299 and up raise an unchecked RuntimeException rather than IOException, so a
    	// catch for IOException does not cover this case.
    	if(statusCode >= 299) {
    		throw new RuntimeException("Request URL Fail...statusCode=" + statusCode);
		}
		out.close();
		Log.d(TAG, "updateInfo (conn.getResponseCode()  = " + conn.getResponseCode());
		return new HttpResponse(statusCode, responseBody, headers);
	}		

}
