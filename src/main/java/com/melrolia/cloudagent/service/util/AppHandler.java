/*
 * Binds one app id to one cloud back end. The constructor maps the server code to two things: the
 * content URI of that back end's account-context table and a matching CloudStorageAccess object.
 * It then passes the starting token on through setAccessToken. All fields are public, and callers
 * read them directly. setAccessToken can be called again later to replace the token.
 */
package com.melrolia.cloudagent.service.util;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;
import com.melrolia.cloudagent.service.baidu.util.BaiduAccess;
import com.melrolia.cloudagent.service.sugarsync.util.SygarSyncAccess;

public class AppHandler
{
    private static final String TAG = "Cloud_AppHandler";
    
    public String mAppid;
    public RemoteCallbackList<ICloudServiceCallBack> mCallbacks = null;
    public int mCloudServer;
    public CloudStorageAccess mCloudAccess;
    public String mAccessToken;
    public Uri mUri = null;
    

    /**
     * With a server code other than SugarSync or Baidu, both mCloudAccess and mUri stay null.
     * setAccessToken then only records the token.
     */
    public AppHandler(Context context,String appid, int CloudServer, String AccessToken)
    {
        mCallbacks = new RemoteCallbackList<ICloudServiceCallBack>();
        mAppid = appid;
        mCloudServer =CloudServer;  
        switch (mCloudServer)
        {
            case CloudStorageAccess.SugarSync:
                Log.d(TAG, "SetCloudServer: CloudStorageAccess.SugarSync");
                mUri = CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI;  // SugarSync
                // SugarSync access receives the application context through a setter after
                // construction, while Baidu takes it as a constructor argument. Both get the
                // application context rather than the caller's context.
                mCloudAccess = new SygarSyncAccess();
                mCloudAccess.setContext(context.getApplicationContext());
                break;
                
            case CloudStorageAccess.Baidu:
                Log.d(TAG, "SetCloudServer: CloudStorageAccess.Baidu");
                mUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;
                mCloudAccess = new BaiduAccess(context.getApplicationContext());
                break;
             
            default:
                mCloudAccess = null;
                break;
        }
        setAccessToken(AccessToken);
     }
    
    /**
     * The token is always kept in mAccessToken. It is forwarded to the access object only when
     * that object exists and the token is neither null nor empty, so a null or "" token is never
     * passed to setToken.
     */
    public void setAccessToken(String token)
    {
        mAccessToken = token;
        if(mCloudAccess !=null)
        {
            if(mAccessToken !=null && !mAccessToken.isEmpty())
                mCloudAccess.setToken(mAccessToken);
        }
    }
}
