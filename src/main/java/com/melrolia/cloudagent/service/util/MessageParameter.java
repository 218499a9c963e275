/*
 * Bundles one request's inputs and results together with the Handler that receives them. Every
 * constructor sets the handler and calls init to clear the credentials, status, resize flag and
 * result. The constructors differ only in whether a CloudDataResult is then built from an app id,
 * with or without a server name.
 */
package com.melrolia.cloudagent.service.util;

import android.os.Handler;

import com.melrolia.cloudagent.service.CloudDataResult;

public class MessageParameter {
    
    public final Handler mHandler;
    public String mStrUsername;
    public String mStrPassword;
    public boolean misNeedResize;
    public int miStatus;
            
    public CloudDataResult userinfo;
    public int mYMax;
    public int mXMax;
    
    /**
     * init runs before userinfo is assigned, so the two longer constructors replace the null it
     * writes. The handler-and-status constructor leaves userinfo null. mXMax and mYMax are never
     * set here, so they stay 0.
     */
    void init(int  iStatus){
        this.mStrUsername =null;
        this.mStrPassword =null;
        this.miStatus=iStatus;
        this.misNeedResize=false;
        this.userinfo =null;
    }
    
    public MessageParameter(Handler handler, int iStatus,String iAppid, String servername) {
        this.mHandler=handler;
        init(iStatus);
        this.userinfo =new CloudDataResult(iAppid,servername);
        
    }  
    
    public MessageParameter(Handler handler, int iStatus,String iAppid) {
    	this.mHandler=handler;
    	init(iStatus);
    	this.userinfo =new CloudDataResult(iAppid);
        
    }  
    
    
    public MessageParameter(Handler handler, int iStatus) {
    	this.mHandler=handler;
        init(iStatus);
        
    }  
    
    
}
