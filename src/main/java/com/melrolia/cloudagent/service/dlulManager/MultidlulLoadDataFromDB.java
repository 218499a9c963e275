/*
 * Rebuilds the pending download or upload queue from the content provider. LoadDataFromDB reads
 * the rows whose status is not DONE and walks the cursor from the last row to the first. It groups
 * each usable row by its GroupItem into the caller's map, keyed by the item's group, and appends
 * each new group key to the caller's key list in the order groups are met. Rows left in a
 * transferring state are reset and written back first. The map and key list are the same objects
 * MultidlulThread later takes its work from.
 */
package com.melrolia.cloudagent.service.dlulManager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class MultidlulLoadDataFromDB{
    private static final String TAG = "Cloud_dlul_load_db";
        
    /**
     * Shared with the caller and changed in place. It maps a group key to that group's pending
     * items.
     */
    private HashMap <String, LinkedList<DlUlContextInfo>> mManager=null;   
    /**
     * Group keys in the order they were first met, which is the order the worker thread processes
     * groups.
     */
    private ArrayList<String> mKey=null;
    private boolean mIsDownload=false;    
    private Context mContext=null;
    private Uri mUri=null; 
    
	public MultidlulLoadDataFromDB(Context cxt,boolean isDownload,HashMap <String, LinkedList<DlUlContextInfo>> manager,ArrayList<String> key) {
		mManager=manager;   
	    mKey=key;
	    mIsDownload=isDownload;    
	    mContext=cxt;	
	    // The download or upload table is chosen once here, so changing mIsDownload later has no
	    // effect on the query.
	    mUri=(mIsDownload==true)?CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI:CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI;  
	} 
	
	public void setContext(Context cxt){mContext=cxt;}
	
	/**
	 * Returns the number of items queued, or 0 when there is no context or no matching row. A
	 * NullPointerException, for example from a null cursor, is logged, and the count gathered so
	 * far is returned.
	 */
	public int LoadDataFromDB() {    
		int lCount=0;
    	LinkedList<DlUlContextInfo> list=null;
    	long locolgroup,lgroup=0;    	
    	String appid,key,mServerName;
    	if(mContext==null)return lCount;
		try {   					
				// Rows are sorted by Status and then Target_Path. Because the loop starts at the
				// last row, items are met in descending status order, and within one status by
				// descending target path.
				Cursor cursor = mContext.getContentResolver().query(mUri, CloudStoreInfo.DLUL_ListFile, "(Status !=?)", new String[]{Integer.toString(DlUlContextInfo.DONE)}, "Status,Target_Path");	    			
				int igroup=cursor.getColumnIndex("GroupItem");
				int istatus=cursor.getColumnIndex("Status");
				int iappid=cursor.getColumnIndex("Appid");
                int iservername=cursor.getColumnIndex("CloudServerName");
				if(cursor.getCount() > 0){
					cursor.moveToLast();
	    			int jcount=0;
	    			// jcount counts every visited row, skipped or queued, so the loop makes
	    			// exactly getCount() steps backward.
	    			while(jcount<cursor.getCount()){
	    				int data=cursor.getInt(istatus);    				
	    				// items in these states are not queued again
	    				if(data==DlUlContextInfo.DONE||data==DlUlContextInfo.CANCEL||data==DlUlContextInfo.CREATEFOLDERDONE||data==DlUlContextInfo.FAIL){
	    					jcount++;
	    					cursor.moveToPrevious();
	    					continue;
	    				}	    				
	    				locolgroup=cursor.getLong(igroup);    
	    				appid=cursor.getString(iappid); 
                        mServerName=cursor.getString(iservername);
	    				// getdlulInfo builds the item for this app, server, direction and group.
	    				// setdata then overwrites its fields from the current row.
	    				DlUlContextInfo dlulContextInfo=DlUlContextInfo.getdlulInfo(mContext,appid,mServerName,mIsDownload,Long.toString(locolgroup));
	    				dlulContextInfo.setdata(cursor);
	                    // an item left in a transferring state is reset to status 7 and restarts from the beginning
	                    if(dlulContextInfo.getStatus()==DlUlContextInfo.DOWNLOADING||dlulContextInfo.getStatus()==DlUlContextInfo.UPLOADING){
	                    	dlulContextInfo.setStatus(DlUlContextInfo.RESUME);
	                    	dlulContextInfo.mDoingSize=0;
	                    	dlulContextInfo.dbupdateData();
	                    }
	    				// Rows of one group need not be adjacent in the cursor order, so when the
	    				// group id changes the group's list read so far, if any, goes on.
	    				if(lgroup==0||(lgroup!=locolgroup)){
	    					lgroup=locolgroup;
	    					list=mManager.get(dlulContextInfo.mGroup);
	    				}
	    				// The group has no list yet. A new list is created, stored under the
	    				// item's mGroup, and that key is appended to mKey. CREATEFOLDER items go
	    				// to the front because the worker takes items from the front, so folder
	    				// creation runs before the group's other items.
	    				if(list==null){
	    					list=new LinkedList<DlUlContextInfo>();
	                        if(dlulContextInfo.getStatus()==DlUlContextInfo.CREATEFOLDER)
	                            list.addFirst(dlulContextInfo);                           
	                        else {
	                            list.add(dlulContextInfo);
	                            if(dlulContextInfo.getStatus()==DlUlContextInfo.DOWNLOADING||dlulContextInfo.getStatus()==DlUlContextInfo.UPLOADING){
	                            	dlulContextInfo.setStatus(DlUlContextInfo.RESUME);
	                            	dlulContextInfo.dbupdateData();
	                            }
	                        }
	                        lCount++;
	        				key=dlulContextInfo.mGroup;    					
	    					mKey.add(key);
	    					mManager.put(key, list);    					
	    				}    			
	    				else if(lgroup==locolgroup&&list!=null){
	    					if(dlulContextInfo.getStatus()==DlUlContextInfo.CREATEFOLDER)
	    						list.addFirst(dlulContextInfo);
	    					else 
	    						list.add(dlulContextInfo);
	    					lCount++;
	    				} 
					jcount++;
	    			cursor.moveToPrevious();
	    			}
				}  
			cursor.close();
			}catch(NullPointerException e){
				Log.i(TAG, "*********", e);	
			}
	return lCount;
	}
}
