/*
 * Fetches the signed-in user's record from the user endpoint, sending the access token as the
 * Authorization header, and returns the status code, body and response headers as one
 * HttpResponse.
 */
package com.melrolia.cloudagent.service.sugarsync.userinfo;

import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;
import com.melrolia.cloudagent.service.sugarsync.util.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class UserInfo {
    private static final String TAG = "Cloud_UserInfo";

    public HttpResponse getUserInfo(String accesstoken) throws IOException {
        HttpURLConnection conn = ConnUtil.getConnect(ConnUtil.USER_INFO_API_URL,
                "GET", accesstoken);
        conn.connect();
        
        // The status is read first because getResponseCode is also what later calls rely on.
        Integer iStatuscode = conn.getResponseCode();
        String strResult;
        try {
            // HttpURLConnection throws from getInputStream for error statuses of 400 and above, so
            // those end here with the code added to the message.
            strResult = ConnUtil.readData(conn.getInputStream(), "UTF-8");
        } catch (Exception e) {
            throw new IOException("Request URL Fail...ResponseCode=" + conn.getResponseCode() + " " + e);
        }
        Map<String, List<String>> map = conn.getHeaderFields();
       
        // Only statuses from 300 to 399 can reach this test with a body already read; they are
        // still treated as failures.
        if (conn.getResponseCode() > 299)
        {
            // ResponseCode: below than 300 is OK.
            throw new IOException("Request URL Fail...ResponseCode=" + conn.getResponseCode());
        }
        return new HttpResponse(iStatuscode,strResult, map);
    }

}
