/*
 * Worker thread for one direction of transfers, either downloads or uploads. run takes group keys
 * in order from the shared key list and removes each group's list from the shared map. For each
 * item in the group, it reloads the row, skips cancelled items, and starts the transfer or folder
 * creation through the item server's CloudStorageAccess. It then marks the item in progress and
 * polls once a second until isWaiting is cleared. Other code reports into the running item through
 * updateSize, updateDB, removeDB and updateDBTargetFileName. When the keys run out, run posts
 * CLOUD_MULITTHREAD_DONE.
 */
package com.melrolia.cloudagent.service.dlulManager;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.CloudDataResult;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.util.AppHandler;
import com.melrolia.cloudagent.service.util.MessageParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MultidlulThread extends Thread {
    private final static String TAG = "Cloud_Multi_Thread";
    private final static boolean DBG = true;
    private Handler mHandler = null;    
    
    private Context mContext = null;
    private DlUlContextInfo runningdata = null;
    private LinkedList<DlUlContextInfo> runningList = null;
    private boolean isDownload = false;
    /**
     * Volatile because other threads clear it through dontWaiting or cancelAll to end the wait on
     * the current item. run sets it back to true before each item.
     */
    private volatile boolean isWaiting = true;
    private boolean isRuning = false;
    /**
     * Set to the group's item count when a group starts, then to the number of items still queued
     * after each item finishes.
     */
    private int mTotalItem = 0;
    /**
     * Time of the last progress write that updateSize made to the database.
     */
    private long mUpdateTime=0;
	/**
	 * The empty default collections are replaced in the constructor by the caller's shared
	 * objects, which MultidlulLoadDataFromDB fills.
	 */
	private Map<String, AppHandler> mServermap=new HashMap<String, AppHandler>();
    private HashMap <String, LinkedList<DlUlContextInfo>> mManager= new HashMap <String, LinkedList<DlUlContextInfo>> ();
    private ArrayList<String> mKey= new ArrayList<String>();

    public MultidlulThread(Handler handler,Context cxt,boolean Fidownload,Map<String, AppHandler> servermap,HashMap <String, LinkedList<DlUlContextInfo>> manager,ArrayList<String> key){    	    	
    	mServermap=servermap;
    	mManager=manager;  
    	mKey=key;
    	mHandler=handler;    	
        isDownload = Fidownload;
    	mContext=cxt;		
    } 
    
    public String getAppid() {
    	return (runningdata != null) ? runningdata.mAppid : null;
    }
    
    /**
     * Returns false before any item has been taken. Otherwise it delegates to the running item's
     * dataCompare.
     */
    public boolean isDataTheSame(DlUlContextInfo data) {
    	return (runningdata == null ) ? false : runningdata.dataCompare(data);
    }
    
    public boolean isRuning() {
    	return (isRuning);
    }
    
    public int getTotalItem() {
    	return (mTotalItem);
    }
    
       /**
        * Acts on whichever item is running when called. runningdata keeps the last item after it
        * finishes, so a late call updates that item.
        */
       public void updateDB(int status) {
    	
    	   if(runningdata != null) {
    		   runningdata.updateStatus(status);
    		   runningdata.dbupdateData();    		   
    	   }
    }

    public void removeDB(int status) {
    	
        if(runningdata != null) {
            runningdata.updateStatus(status);
            runningdata.RemovedbData();                 
        }
    }
    
    /**
     * The target path is replaced only when it differs, but the row is written in either case.
     */
    public void updateDBTargetFileName(String name) {    	
    	 if(runningdata != null) {
    		 if(!runningdata.mTargetPath.equals(name))
    			 runningdata.mTargetPath = name;
    		 runningdata.dbupdateData();
    	 }
    }

    /**
     * Writes progress only when the whole percentage rises, more than 1000 ms have passed since
     * the last write, or size is 0. Example: with mOriSize 1000 and mDoingSize 100 (10%), size 105
     * is still 10% and is skipped within a second, while 110 (11%) is written. Math.max(..., 1)
     * keeps zero-size files from dividing by zero. When mDoingSize is 0, the timer restarts at
     * now, so that call writes only on a percentage rise or a size of 0.
     */
    public void updateSize(long size) {
        int progressOld = 0;
        long newtime=0;
        if(runningdata != null) {
        	newtime = System.currentTimeMillis();
        	if(runningdata.mDoingSize==0)
                mUpdateTime=newtime;
            progressOld
                = (int) ((runningdata.mDoingSize * 100) / Math.max(runningdata.mOriSize, 1));
            int progressNew = (int) ((size * 100) / Math.max(runningdata.mOriSize, 1));
        	
        	if(progressNew>progressOld||(newtime-mUpdateTime)>1000||size==0) {
                if(DBG)Log.i("Cloud_Multi_Thread","updateSize  size="+size+" runningdata.mOriSize ="+runningdata.mOriSize);
                runningdata.mDoingSize = size;
                runningdata.dbupdateData();
        		mUpdateTime=newtime;
        	}
        }
    }
    
    
    /**
     * Marks every item still queued behind the running one as CANCEL with one shared finish time,
     * writes each to the database, and empties the list. The running item itself is left
     * untouched.
     */
    public void cancel() {
    	long time=System.currentTimeMillis();
    	DlUlContextInfo dluldata=null;
    	
    	while(runningList != null && !runningList.isEmpty()) {
    	    dluldata = runningList.removeFirst();
    	    dluldata.setStatus(DlUlContextInfo.CANCEL);
    	    dluldata.mFinishDate=time;
    	    dluldata.dbupdateData();    	    
    	} 
    }
    
    /**
     * Drops all queued items and groups from memory without any database change, and ends the
     * current wait. With runningList and mKey empty, run finishes after the current item.
     */
    public void cancelAll() {
        if(DBG)Log.d(TAG,"cancelAll ",new RuntimeException());
        while (runningList != null && !runningList.isEmpty()) {
            runningList.removeFirst();
        } 
        while (mKey != null && !mKey.isEmpty()) {
            String key = mKey.remove(0);
            mManager.remove(key);            
        }        
        isWaiting = false;
    } 
    
    /**
     * Expects a running item whose server is present in mServermap. The target path is passed to
     * the cancel call for both directions.
     */
    public void cancelRuningItem() {
        long time=System.currentTimeMillis();
        if (isDownload)
            mServermap.get(runningdata.mServerName).mCloudAccess.CancelDownload(mHandler,runningdata.mAppid,runningdata.mTargetPath);
        else
            mServermap.get(runningdata.mServerName).mCloudAccess.CancelUpload(mHandler,runningdata.mAppid,runningdata.mTargetPath);        
        runningdata.setStatus(DlUlContextInfo.CANCEL);
        runningdata.mFinishDate=time;
        runningdata.dbupdateData(); 
    }
    
    
    /**
     * Ends the one-second polling for the current item, so run goes on to the next one.
     */
    public void dontWaiting() {    	    
    	Log.d(TAG,"==== Restrt Thread ==== isWaiting ="+isWaiting+" mTotalItem="+mTotalItem,new RuntimeException());
    	isWaiting = false;    	
    }
    
    public LinkedList<DlUlContextInfo> getRuningList() {    	    	
        return runningList;            	
    }    
    
    @Override    
    public void run() {
    	// itimeout counts polling seconds spent while the item is already in a final status.
    	// itical_count paces the periodic database refresh.
    	int itimeout=0;
    	int itical_count=0;    	
    	int lnum=0;    	
    	String key;
    	LinkedList<DlUlContextInfo> list=null;
    	MessageParameter msginfo;
    	Message msg;
    	isRuning = true;
    	// Each group is removed from both the key list and the map before it runs, so it is
    	// processed at most once.
    	while(mKey != null && !mKey.isEmpty()) {
        	key = mKey.remove(0);
        	list=mManager.remove(key);
        	if(list != null) {        	
        		runningList=list;
                mTotalItem = list.size();        	
	        	if(DBG)Log.d(TAG,"Begin Thread Running key="+key+" Total Size = "+mTotalItem);	        	
	            if(list != null) {
	            	// Begin the thread, and pull all of data which is correlative in the one group 	
		            	while(!list.isEmpty()) {
		            		// Set to true before each item, so a clear left over from the previous
		            		// item does not end this item's wait at once.
		            		isWaiting = true;
		            		runningdata = list.removeFirst();
		            		// An item whose server has no handler, no access object or no access
		            		// token is dropped from the list without any database change.
		            		if(runningdata != null && mServermap != null && mServermap.get(runningdata.mServerName) != null 
		            		&& mServermap.get(runningdata.mServerName).mCloudAccess!=null && mServermap.get(runningdata.mServerName).mCloudAccess.getAccessToken()!=null) {
		            		    if(DBG)Log.d(TAG,"Update Before mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]);		            		    
		            			// Reloads the row so that changes made since loading, such as a
		            			// cancellation, are seen before starting.
		            			Cursor cursor = mContext.getContentResolver().query(runningdata.mUri, CloudStoreInfo.DLUL_ListFile, "(_id =?)", new String[]{Long.toString(runningdata.mMyRecordId)}, null);
		            			if(cursor.getCount() > 0) {
		            				cursor.moveToFirst(); 
		            				runningdata.setdata(cursor);
		            				cursor.close();
		            				if(DBG)Log.d(TAG,"Update after mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]);            				
		            				if(DBG)Log.d(TAG,"runningdata mMyRecordId="+runningdata.mMyRecordId+" mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]+" TargeName="+runningdata.mTargetPath);
		            				// cancelled items are skipped
		            				if(runningdata.getStatus()==DlUlContextInfo.CANCEL)	    						
		    						{
		            					continue;
		    						}		                            		

		                            // Upload branch. CREATEFOLDER items pass the target path as
		                            // the folder name and keep their status. Other items start
		                            // fresh when WAITING, use the resume call for any other
		                            // status, and are then written as UPLOADING.
		                            if(isDownload == false) {
		    		                        if(DBG)Log.d(TAG,"Upload Thread mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]+" counter="+lnum+" mTargetPath="+runningdata.mTargetPath);		    		                        
		    		                        lnum++;
		    		                        if(runningdata.getStatus() == DlUlContextInfo.CREATEFOLDER) {		    		                        	
		    		                        	mServermap.get(runningdata.mServerName).mCloudAccess.createFolder(mHandler,runningdata.mGroup,runningdata.mTargetPath);
		    		                        }
		                                    else {
		                                    	if(runningdata.getStatus() == DlUlContextInfo.WAITING ) {
		    		                            	mServermap.get(runningdata.mServerName).mCloudAccess.UploadFile(
			    		                                    mHandler,runningdata.mGroup, runningdata.mSourcePath,
			    		                                    runningdata.mTargetPath);				
		                                    	}
		                                    	else {
		    		                            	mServermap.get(runningdata.mServerName).mCloudAccess.resumeUploadFile(
			    		                                    mHandler,runningdata.mGroup, runningdata.mSourcePath,
			    		                                    runningdata.mTargetPath);				 
		                                    	}
                                                runningdata.setStatus(DlUlContextInfo.UPLOADING);
                                                runningdata.dbupdateData();                                                		    		                            
		                                    }
		                            }
		                            else {
		    		                        if(DBG)Log.d(TAG,"Download Thread mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]+" counter="+lnum+" mTargetPath="+runningdata.mTargetPath);		    		                        
		    		                        lnum++;
		    		                        // Download branch. Non-WAITING items resume from
		    		                        // mDoingSize, which is 0 for items that
		    		                        // MultidlulLoadDataFromDB reset from a transferring
		    		                        // state.
		    		                        if(runningdata.getStatus() == DlUlContextInfo.WAITING ) {    		                        
		    		        					mServermap.get(runningdata.mServerName).mCloudAccess.DownloadFile(
		    		        							mHandler, runningdata.mGroup,
		    		        							runningdata.mSourcePath,
		    		        							runningdata.mTargetPath);	    		
		    		                        }
		    		                        else {		    		                        	
		        		        				mServermap.get(runningdata.mServerName).mCloudAccess.resumeDownloadFile(
		        		        						mHandler, runningdata.mGroup,
		        		        						runningdata.mSourcePath,
		        		        						runningdata.mTargetPath,
		        		        						runningdata.mDoingSize);		    		                        	
		    		                        }
                                            runningdata.setStatus(DlUlContextInfo.DOWNLOADING);
                                            runningdata.dbupdateData();                                            		    		                        
		                            }		    		                	
		            		    	// itical_count starts at 1 and grows once per second, so the
		            		    	// refresh below runs when it reaches 120, 240 and so on, about
		            		    	// every two minutes.
		            		    	itimeout=0;
		            		    	itical_count=1;
		                            if(DBG)Log.d(TAG,"Upload Thread GROUP="+runningdata.mGroup+" runningdata.mSourcePath="+runningdata.mSourcePath+" runningdata.mTargetPath="+runningdata.mTargetPath);		            		    	
		        					while(isWaiting) {
		        						try{
		        							sleep(1000);
		        							if(DBG)Log.d(TAG,"Thread "+this+" Sleep count="+itical_count+" timeout="+itimeout+" ID="+runningdata.mMyRecordId+" Status="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]+" TargetPath="+runningdata.mTargetPath);
		        							// itimeout grows only while the status is already
		        							// final. After 180 such seconds, about three minutes
		        							// without a dontWaiting call, the wait ends and the
		        							// rest of the work is cancelled below.
		        							if(runningdata.getStatus() == DlUlContextInfo.DONE ||runningdata.getStatus() == DlUlContextInfo.FAIL ||
		            								runningdata.getStatus() == DlUlContextInfo.CREATEFOLDERDONE || runningdata.getStatus() == DlUlContextInfo.CANCEL) {
		        								itimeout++;
                                            }
		    								// A lost token also ends the wait, but without
		    								// cancelAll. The following items are then dropped by
		    								// the token check before each start while the token
		    								// stays null.
		    								if(mServermap.get(runningdata.mServerName).mCloudAccess.getAccessToken()==null||itimeout==180) {
		    									Log.w(TAG,"===== AccessToken is Null ===== Status="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]);
		    									itical_count=0;
		    									isWaiting=false;		    									
		    								}		    								
		    								// re-read the record from the database every 120 seconds
		    								if((itical_count%120)==0){		    								    
		    								    if(DBG)Log.d(TAG,"Update Before mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]);			            					
				    							cursor = mContext.getContentResolver().query(runningdata.mUri, CloudStoreInfo.DLUL_ListFile, "(_id =?)", new String[]{Long.toString(runningdata.mMyRecordId)}, null);			            				
			            						// If the row has been deleted, the wait ends and
			            						// both counters reset, so the group moves on to its
			            						// next item.
			            						if (cursor.getCount() > 0){
			            							cursor.moveToFirst();
			            							runningdata.setdata(cursor); 
			            						} else {
			            							itimeout=0;
			            							itical_count=0;
			            							isWaiting=false;            				
			            						}
				    							cursor.close();   		
				    							if(DBG)Log.d(TAG,"Update after isWaiting="+isWaiting+" mStatus="+DlUlContextInfo.StatuInfo[runningdata.getStatus()]);
				    							// Refreshed status RESUME clears all queued groups
				    							// and items through cancelAll, which also ends the
				    							// wait.
				    							if(runningdata.getStatus()==DlUlContextInfo.RESUME) {
				    								cancelAll();
				    							}
			        						}
				    					itical_count++;								    										
		                        	} catch (InterruptedException e) {
										e.printStackTrace();
		                        	}
			                	}
		                        mTotalItem = list.size();        	
		        	        	if(DBG)Log.d(TAG,"key="+key+" Total Size = "+mTotalItem);
		            			if(DBG)Log.d(TAG,"END Thread Running timeout = "+itimeout+" ID="+runningdata.mMyRecordId);        					
			            		// Only the terminal-status timeout aborts the group. cancelAll has
			            		// already emptied the keys, so run then finishes.
			            		if(itimeout==180) {
			            			cancelAll();
			            			break;
			            		}
		                	}
		            		else  {
		            				cursor.close();
			            			if(DBG)Log.d(TAG,"ID="+runningdata.mMyRecordId+" not find... ");			            				        	
		            		}
		            		}
		            	}	            	
	            }
	        }
    	}
    	
    	// Reports once per run with SUCCESS, however the individual items ended. The message uses
    	// the code and payload built into the MessageParameter for CLOUD_MULITTHREAD_DONE.
    	isRuning = false;
    	msginfo= new  MessageParameter(mHandler,CloudStorageAccess.CLOUD_MULITTHREAD_DONE,"MulitThread_Report");
	    msginfo.userinfo.setStatus(CloudDataResult.SUCCESS);    
	    msg = Message.obtain( mHandler, msginfo.miStatus, msginfo.userinfo);
        msginfo.mHandler.sendMessage(msg);
    }
}
