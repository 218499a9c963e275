/*
 * Sends three kinds of authorised POST request to a folder URL: a new file entry, a new folder,
 * and a copy of an existing file. Each method builds an XML body through ConnUtil, opens the
 * connection with the access token and writes the body as UTF-8. It then reads the reply as a
 * UTF-8 string and packs the status code, body and header map into an HttpResponse. The methods
 * share no state beyond the log tag, so they can be called in any order.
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

public class FileCreation  {
	
	private static final String TAG="Cloud_CreateFile";
    /**
     * Only the display name and media type go into the XML body, which is posted to folderURL.
     */
    public HttpResponse createFile(String folderURL, String displayName, String mediaType, String accessToken) 
    		throws IOException{
		String req = ConnUtil.fillRequest(displayName, mediaType);
		Log.d(TAG, "REQ createFile displayName=" + displayName+" request.length()="+req.length());
		Log.d(TAG, "req Infp = " + req);
    	HttpURLConnection conn = ConnUtil.getConnect(folderURL, "POST", accessToken);
    	conn.setRequestProperty("Content-Type", "application/xml");
    	// Getting the output stream already opens the connection, so the later connect() call has
    	// no further effect. The body must be written before the status is asked for, because
    	// getResponseCode is what sends the request.
    	OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

		out.write(req);
		out.flush();
		conn.connect();

		int statusCode = conn.getResponseCode();
		String responseBody = null;
		try {
			// HttpURLConnection.getInputStream throws for statuses of 400 and up, so such replies
			// end here as an IOException carrying the code. A returned response therefore always
			// holds a status below 400.
			responseBody = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			throw new IOException("Request URL Fail...conn.getResponseCode()="+conn.getResponseCode() + " \nerror:"+e);
		}
		Log.d(TAG, "statusCode="+statusCode);
		Log.i(TAG, "responseBody="+responseBody);
		Map<String, List<String>> headers = conn.getHeaderFields();
		out.close();
		return new HttpResponse(statusCode, responseBody, headers);
    }
    
    public HttpResponse createFolder(String folderURL, String displayName, String accessToken) 
    		throws IOException{
		String req = ConnUtil.fillCreateFolderRequest(displayName);
		Log.d(TAG, "REQ=" + req);
		Log.d(TAG, "displayName = " + displayName);
    	HttpURLConnection conn = ConnUtil.getConnect(folderURL, "POST", accessToken);
    	conn.setRequestProperty("Content-Type", "application/xml");
    	// Unlike createFile, this request also sends a Charset header alongside the XML content
    	// type.
    	conn.setRequestProperty("Charset", "UTF-8");
    	OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

		out.write(req);
		out.flush();
		conn.connect();
		
		int statusCode = conn.getResponseCode();
		String responseBody = null;
		try {
			responseBody = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			throw new IOException("Request URL Fail...conn.getResponseCode()="+conn.getResponseCode() + " \nerror:"+e);
		}
		Log.d(TAG, "statusCode="+statusCode);
		Log.i(TAG, "responseBody="+responseBody);
		Map<String, List<String>> headers = conn.getHeaderFields();
		out.close();
		return new HttpResponse(statusCode, responseBody, headers);
    }
    
    public HttpResponse copyFile(String folderURL, String sourceURL, String displayName, String accessToken) 
    		throws IOException{
    	// The copy request names its source by URL, and the body goes to the target folder URL the
    	// same way as in createFolder.
    	String req = ConnUtil.fileCopyRequest(sourceURL, displayName);
		Log.d(TAG, "REQ=" + req);
		Log.d(TAG, "displayName = " + displayName);
    	HttpURLConnection conn = ConnUtil.getConnect(folderURL, "POST", accessToken);
    	conn.setRequestProperty("Content-Type", "application/xml");
    	conn.setRequestProperty("Charset", "UTF-8");
    	OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

		out.write(req);
		out.flush();
		conn.connect();
		
		int statusCode = conn.getResponseCode();
		String responseBody = null;
		try {
			responseBody = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			throw new IOException("Request URL Fail...conn.getResponseCode()="+conn.getResponseCode() + " \nerror:"+e);
		}
		Log.d(TAG, "statusCode="+statusCode);
		Log.i(TAG, "responseBody="+responseBody);
		Map<String, List<String>> headers = conn.getHeaderFields();
		out.close();
		return new HttpResponse(statusCode, responseBody, headers);
    }

}
