/*
 * Holds the SugarSync endpoint URLs and XML request templates, fills those templates with escaped
 * values, opens HttpURLConnections with the headers each call needs, reads whole response streams
 * into strings, and logs header maps for debugging. Callers build a body with one of the fill
 * methods, open a connection with getConnect, then write, connect and read the result themselves.
 */
package com.melrolia.cloudagent.service.sugarsync.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnUtil {

    private static final String TAG = "Cloud_ConnUtil";

    public static final String API_SAMPLE_USER_AGENT = "SugarSync API Sample/1.0";
    // The hosts come from the system properties sugarsync.api and sugarsync.provisioning.
    private static final String API_HOST = System.getProperty("sugarsync.api", "https://api.sugarsync.com");
    private static final String PROVISIONING_HOST = System.getProperty("sugarsync.provisioning",
            "https://provisioning-api.sugarsync.com");
    public static final String AUTH_ACCESS_TOKEN_API_URL = API_HOST + "/authorization";
    public static final String USER_INFO_API_URL = API_HOST + "/user";
    public static final String APP_AUTH_REFRESH_TOKEN_API_URL = API_HOST + "/app-authorization";
    public static final String APP_CREATE_NEW_API_URL = PROVISIONING_HOST + "/users";

    public static final String userParam = "-user";
    public static final String passParam = "-password";
    public static final String accesskeyParam = "-accesskey";
    public static final String privateaccesskeyParam = "-privatekey";
    public static final String applicationIdParam = "-application";

    public static final String listCmd = "list";
    public static final String uploadCmd = "upload";
    public static final String downloadCmd = "download";
    public static final String quotaCmd = "quota";
    
    /**
     * Has a single %s slot for the refresh token, filled by fillRequestTemplate(String).
     */
    private static final String ACCESS_TOKEN_AUTH_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            + "<tokenAuthRequest>"
            + "<accessKeyId>YOUR_ACCESS_KEY_ID</accessKeyId>"
            + "<privateAccessKey>YOUR_PRIVATE_ACCESS_KEY</privateAccessKey>"
            + "<refreshToken>%s</refreshToken>"
            + "</tokenAuthRequest>";

    /**
     * Slots are username then password, the order fillRequestTemplate(String, String) passes them.
     */
    private static final String APP_AUTH_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            + "<appAuthorization>"
            + "<username>%s</username>"
            + "<password>%s</password>"
            + "<application>/sc/YOUR_APP_ID</application>"
            + "<accessKeyId>YOUR_ACCESS_KEY_ID</accessKeyId>"
            + "<privateAccessKey>YOUR_PRIVATE_ACCESS_KEY</privateAccessKey>"
            + "</appAuthorization>";

    private static final String APP_CREATE_NEW_USER_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            + "<user>"
            + "<email>%s</email>"
            + "<password>%s</password>"
            + "<accessKeyId>YOUR_ACCESS_KEY_ID</accessKeyId>"
            + "<privateAccessKey>YOUR_PRIVATE_ACCESS_KEY</privateAccessKey>"
            + "</user>";

    /**
     * Slots are displayName then mediaType, filled in that order by fillRequest.
     */
    private static final String CREATE_FILE_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<file><displayName>%s</displayName>" + "<mediaType>%s</mediaType>" + "</file>";

    private static final String CREATE_FOLDER_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<folder><displayName>%s</displayName>" + "</folder>";

    /**
     * The first slot sits inside a double-quoted attribute, which is why escapeXml also escapes
     * quote characters.
     */
    private static final String FILE_COPY_REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<fileCopy source=\"%s\"><displayName>%s</displayName></fileCopy>";

    /**
     * 1024 * 1024 is int arithmetic, and multiplying by 1024d makes the result the double
     * 1073741824.0.
     */
    public static final Double ONE_GB = 1024 * 1024 * 1024d;

    public static String fileCopyRequest(String resourceUrl, String docName) {
        return String.format(FILE_COPY_REQUEST_TEMPLATE, escapeXml(resourceUrl), escapeXml(docName));
    }

    public static String fillCreateFolderRequest(String folderName) {
        return String.format(CREATE_FOLDER_REQUEST_TEMPLATE, escapeXml(folderName));
    }

    /**
     * The refresh token is inserted as given and does not pass through escapeXml.
     */
    public static String fillRequestTemplate(String refreshToken) {
        return String.format(ACCESS_TOKEN_AUTH_REQUEST_TEMPLATE, refreshToken);
    }

    public static String fillRequestTemplate(String email, String password) {
        return String.format(APP_AUTH_REQUEST_TEMPLATE, escapeXml(email), escapeXml(password));
    }

    public static String fillCreateNewUserRequestTemplate(String email, String password) {
        return String.format(APP_CREATE_NEW_USER_REQUEST_TEMPLATE, escapeXml(email), escapeXml(password));
    }

    /**
     * Only the name is escaped; mediaType is inserted as given.
     */
    public static String fillRequest(String name, String mediaType) {
        return String.format(CREATE_FILE_REQUEST_TEMPLATE, escapeXml(name), mediaType);
    }

    // Escapes user-typed text so it stays plain element content in the request XML.
    public static String escapeXml(String value) {
        // A null passes through, and String.format then writes the text "null" into the element.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again, e.g. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Reads 1 KB chunks until read returns -1, buffers all bytes in memory and decodes them in one
     * step, so a multibyte character split across two chunks still decodes correctly. The input
     * stream is closed here, so callers must not read from it again; an unknown charset name
     * throws UnsupportedEncodingException.
     */
    public static String readData(InputStream inSream, String charsetName) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inSream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inSream.close();
        return new String(data, charsetName);
    }

    /**
     * Passes a null token, so the request gets the XML Content-Type and Charset headers instead of
     * Authorization.
     */
    public static HttpURLConnection getConnect(String strURL, String connMetho) throws IOException {
        return getConnect(strURL,connMetho,null);
    }
 
    /**
     * Returns the connection configured but not yet connected, so callers can still write a body.
     * The method name must be one HttpURLConnection accepts, or setRequestMethod throws
     * ProtocolException; POST and PUT are matched ignoring case.
     */
    public static HttpURLConnection getConnect(String strURL, String connMetho, String accesstoken) throws IOException {
        Log.d(TAG, "getConnect URL= " + strURL);
        URL url = new URL(strURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        if (connMetho.equalsIgnoreCase("POST") || connMetho.equalsIgnoreCase("PUT")) {
            conn.setDoOutput(true); // After setting true can't Get/Head Method
        }
        conn.setRequestMethod(connMetho);
        // Exactly one of these two branches runs: a request with a token gets only Authorization,
        // and one without gets the XML content headers.
        if (accesstoken != null) {
            conn.setRequestProperty("Authorization", accesstoken);
        } 
        if (accesstoken == null) {
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Charset", "UTF-8");
        } 
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("User-Agent", API_SAMPLE_USER_AGENT);

        return conn;
    }

    /**
     * getHeaderFields connects the connection if that has not happened yet, so calling this sends
     * the request.
     */
    public static void dumpconnHead(HttpURLConnection conn)
    {  
        Log.d(TAG, "dumpconnHead");
        if (conn == null)
        {
            Log.e(TAG,"Connect is NULL"); 
            return;
        } 
        Map<String, List<String>> map = conn.getHeaderFields();
        dumpconnMap(map);
        Log.d(TAG, "dumpconnHead Exit");
    }
    
    /**
     * HttpURLConnection throws IllegalStateException from getRequestProperties once connected, so
     * this must run before the request is sent.
     */
    public static void dumpconnRequestProperties(HttpURLConnection conn)
    {  
        Log.d(TAG, "dumpconnRequestProperties");
        if (conn == null)
        {
            Log.e(TAG,"Connect is NULL"); 
            return;
        } 
        Map<String, List<String>> map = conn.getRequestProperties();
        dumpconnMap(map);
        Log.d(TAG, "dumpconnRequestProperties Exit");
    }
    
    public static void dumpconnMap(Map<String, List<String>> conn)
    {  
        if (conn == null)
        {
            Log.e(TAG,"MAP is NULL"); 
            return;
        }

        Iterator<Map.Entry<String, List<String>>> i = conn.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = i.next();
            // The response status line appears in the map under a null key, so it is logged as
            // "null [...]".
            Log.d(TAG, entry.getKey() + " " +entry.getValue() );
        }
    }
    
}
