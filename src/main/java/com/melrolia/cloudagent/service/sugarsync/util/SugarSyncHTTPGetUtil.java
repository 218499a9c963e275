/*
 * Sends a GET to any URL through ConnUtil.getConnect, with the token as the Authorization header
 * when one is given, and returns status, body and headers as an HttpResponse.
 */
package com.melrolia.cloudagent.service.sugarsync.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class SugarSyncHTTPGetUtil {

    public static HttpResponse getRequest(String strURL, String accesstoken) throws IOException {
        HttpURLConnection conn = ConnUtil.getConnect(strURL, "GET", accesstoken);
        
        // getResponseCode opens the connection itself, so no connect call is needed first.
        Integer iStatuscode = conn.getResponseCode();

        String strResult;
        try {
            strResult = ConnUtil.readData(conn.getInputStream(), "UTF-8");
        } catch (Exception e) {
            // Statuses of 400 and above end here, because getInputStream throws for them; the
            // message does not carry the code.
            throw new IOException("Request URL Fail..." + e);
        }
        Map<String, List<String>> map = conn.getHeaderFields();

        if (conn.getResponseCode() > 299)
        {
            // ResponseCode: below than 300 is OK.
            throw new IOException("Request URL Fail...");
        }
        return new HttpResponse(iStatuscode, strResult, map);
    }
}
