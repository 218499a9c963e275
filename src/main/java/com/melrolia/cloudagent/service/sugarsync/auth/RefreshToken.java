/*
 * Obtains the authorization response for an email and password by POSTing a filled request
 * template to the refresh-token URL, returning the status, body and headers as an HttpResponse.
 */
package com.melrolia.cloudagent.service.sugarsync.auth;

import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class RefreshToken {
	
	public HttpResponse getAuthorizationResponse(String email, String pw  )
			throws IOException {

		String body = ConnUtil.fillRequestTemplate(email, pw);
		HttpURLConnection conn = ConnUtil.getConnect(
				ConnUtil.APP_AUTH_REFRESH_TOKEN_API_URL, "POST", null);
		OutputStreamWriter out = new OutputStreamWriter(
				conn.getOutputStream(), "UTF-8");
		out.write(body);
		out.flush();
		conn.connect();
		Integer statusCode;
		String data;
		statusCode = conn.getResponseCode();
		
		try{
			// For 4xx and 5xx statuses getInputStream throws, so those failures become an
			// IOException here.
			data = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		}
		catch(Exception e){
			throw new java.io.IOException("Request URL Fail..."+e);
		}
		
		Map<String, List<String>> header = conn.getHeaderFields();
										
		// Any status of 299 or above that got this far throws an unchecked RuntimeException
		// instead of an IOException.
		if (299 <= statusCode) {
			throw new RuntimeException("Request URL Fail...statusCode="+statusCode);
		}
		out.close();		
		return new HttpResponse(statusCode,data,header);
	}
	
}
