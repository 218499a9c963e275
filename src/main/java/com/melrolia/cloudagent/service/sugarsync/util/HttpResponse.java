package com.melrolia.cloudagent.service.sugarsync.util;

import java.util.List;
import java.util.Map;

/**
 * One SugarSync reply: its status code, its body (null when none was read) and its headers.
 */
public class HttpResponse {
    private final Integer mStatusCode;
    private final String mResponseBody;
    private final Map<String, List<String>> mHeaders;

    public HttpResponse(Integer statusCode, String responseBody, Map<String, List<String>> headers) {
        mStatusCode = statusCode;
        mResponseBody = responseBody;
        mHeaders = headers;
    }

    public Integer getHttpStatusCode() {
        return mStatusCode;
    }

    public String getResponseBody() {
        return mResponseBody;
    }

    /**
     * The values of the named header; header names are matched ignoring case, as HTTP has them.
     * Null when the reply has no such header.
     */
    public List<String> getHeader(String name) {
        // A reply built without headers answers null for every name, the same as a missing header.
        if (mHeaders != null) {
            for (Map.Entry<String, List<String>> entry : mHeaders.entrySet()) {
                // The first entry that matches wins. A null key never matches, since
                // equalsIgnoreCase(null) is false.
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "HttpResponse status=" + mStatusCode + " headers=" + mHeaders + " body=" + mResponseBody;
    }
}
