/*
 * Exchanges a refresh token for an access-token response by POSTing a filled request template to
 * the access-token URL, returning the status, body and headers as an HttpResponse.
 */
package com.melrolia.cloudagent.service.sugarsync.auth;

import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class AccessToken {

	public HttpResponse getAccessTokenResponse(String refreshToken   )
			throws IOException {

		String body = ConnUtil.fillRequestTemplate(refreshToken);
		HttpURLConnection conn = ConnUtil.getConnect(
				ConnUtil.AUTH_ACCESS_TOKEN_API_URL, "POST", null);		
		OutputStreamWriter out = new OutputStreamWriter(
				conn.getOutputStream(), "UTF-8");
		out.write(body);
		out.flush();
		conn.connect();
		Integer statusCode;
		String data;
		// This call waits for the reply to the written body; for 4xx and 5xx statuses
		// getInputStream then throws, and that is rethrown below as an IOException.
		statusCode = conn.getResponseCode();
		try{
			data = ConnUtil.readData(conn.getInputStream(), "UTF-8");
		}
		catch(Exception e){
			throw new java.io.IOException("Request URL Fail..."+e);
		}
		
		Map<String, List<String>> header = conn.getHeaderFields();
		// Any status of 299 or above that got this far also fails, as an IOException.
		if (299 <= statusCode) {
			throw new java.io.IOException("Request URL Fail... statusCode="+statusCode);
		}
		out.close();
		return new HttpResponse(statusCode,data,header);
	}
	
}
