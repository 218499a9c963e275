/*
 * Registers a new account by POSTing an XML body built from the email and password to the
 * create-user URL, logging the request properties and response headers, and returns the status,
 * body and headers as an HttpResponse.
 */
package com.melrolia.cloudagent.service.sugarsync.auth;

import android.util.Log;

import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class CreateNewUser {
	private static final String TAG = "Cloud_CreateNewUSer";
	
	public HttpResponse CreateNewUserForSugarsync(String email,String pw) throws IOException {
		String xml = ConnUtil.fillCreateNewUserRequestTemplate(email,pw);
		HttpURLConnection conn = ConnUtil.getConnect(
				ConnUtil.APP_CREATE_NEW_API_URL, "POST", null);
		conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
		// Content-Length counts UTF-8 bytes rather than characters, so non-ASCII input is sized
		// correctly.
		conn.setRequestProperty("Content-Length",Long.toString(xml.getBytes("UTF-8").length));
		
		ConnUtil.dumpconnRequestProperties(conn);
		
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		out.write(xml);
		out.flush();
		conn.connect();
		
		ConnUtil.dumpconnHead(conn);
		
		// The request body carries the password, so only its size is logged
		Log.d(TAG,"xml info length="+xml.length());
		
		Integer statusCode;
		String data;
		statusCode = conn.getResponseCode();
		
		try{
			// For 4xx and 5xx statuses getInputStream throws, so those failures arrive here and
			// are rethrown as a checked IOException.
			data = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		}
		catch(Exception e){
			throw new java.io.IOException("Request URL Fail..."+e);
		}
		
		Map<String, List<String>> header = conn.getHeaderFields();		
		Log.d(TAG," status code="+statusCode);
										
		// Any status of 299 or above that got this far throws an unchecked RuntimeException, which
		// a caller catching only IOException will not catch.
		if (299 <= statusCode) {
			throw new RuntimeException("Request URL Fail...statusCode="+statusCode);
		}
		out.close();		
		return new HttpResponse(statusCode,data,header);
	}
	
}
