/*
 * A list adapter that shows one row per transfer record from a cursor, in download or upload mode
 * as chosen by setIsDownload. newView inflates the row layout. bindView moves the stored cursor to
 * the row's position, loads that row into a DlUlContextInfo, and sets the icon, name, progress bar
 * and status text from the record's status. When the row's button is released, setnIntent
 * broadcasts a pause or resume for that record, and the row's status text is updated at once
 * instead of waiting for the cursor to refresh.
 */
package com.melrolia.cloudagent.service.dlulManager.UI;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.cloudagent.R;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.dlulManager.CloudMulitDownloadManager;
import com.melrolia.cloudagent.service.util.StringProcess;

import java.text.SimpleDateFormat;
import java.util.Date;

public class dlulFileListAdapterCursor extends CursorAdapter {
	protected static final String TAG = "Cloud_CursorAdapter";
	private final Context mContext;
	private Resources mResources;
	private Cursor mCursor; 
	private StringProcess mString;
	/**
	 * Selects the download or upload variant of the broadcast action, the row and button icons,
	 * and the failure text, so it should be set before rows are bound.
	 */
	private boolean mIsDownload = false;
	
	public dlulFileListAdapterCursor(Context context, Cursor cursor) {		
		super(context, cursor);
		mContext = context;
		mResources = context.getResources();
		mCursor = cursor;			
		mString = new StringProcess(context, null);		
	}
	
	/**
	 * bindView(View,int) reads rows from this cursor but takes positions from the adapter's own
	 * cursor, so this must be given the same cursor whenever the adapter's cursor is swapped.
	 */
	public void setCursor(Cursor cursor) {
		mCursor = cursor;
	}
	
	public void setIsDownload(boolean dn) {
		mIsDownload = dn;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Passes only the position; the row data is then reread from mCursor at that position, not
		// from the cursor passed in here.
		bindView(view,cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The framework's cursor is ignored here because all data is filled in later by bindView.
		return newView();
	}
		
	
	public View newView() {	
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_icon_progress, null);
		return convertView;		
	}

	/**
	 * Picks the opposite of the record's current state, broadcasts it with the record in array
	 * form under the action for the current mode, and returns the chosen action so the touch
	 * handler can update the row.
	 */
	private int setnIntent(DlUlContextInfo datainfo) {
		
		Intent intent = new Intent(mIsDownload ? "com.melrolia.CloudAgent.Download.Action" : "com.melrolia.CloudAgent.Upload.Action");
		int Action;		
		
		// Active or queued items get paused (1), everything else resumed (2)
		switch (datainfo.getStatus()) {
			case DlUlContextInfo.UPLOADING:
			case DlUlContextInfo.DOWNLOADING:
			case DlUlContextInfo.WAITING:
			case DlUlContextInfo.RESUME:
				Action = CloudMulitDownloadManager.iPause;
				break;
			default:
				Action = CloudMulitDownloadManager.iResume;
				break;
		}
			
		switch (Action) {
			case CloudMulitDownloadManager.iResume:
				Log.d(TAG, "Action = iResume, "+" Group="+datainfo.mGroup);			
				break;
			case CloudMulitDownloadManager.iPause: 
				Log.d(TAG, "Action = iPause, Group="+datainfo.mGroup);
				break;
			case 99:
				Log.d(TAG, "Action = "+Action+" Group="+datainfo.mGroup);
				return Action;
		}			
		intent.putExtra("Action", Action);
		intent.putExtra("data", datainfo.datatoArray());
		mContext.sendBroadcast(intent);
		return Action;	
	}
	
	public void bindView(View convertView, int position) {
		View view = convertView;
		if (view == null) 
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_icon_progress, null);
		ImageView mDisplayIcon = (ImageView)view.findViewById(R.id.icon);		
		TextView mFilename = (TextView)view.findViewById(R.id.name);
		final TextView mFileStatus = (TextView)view.findViewById(R.id.info);		
		final ImageView mButton = (ImageView)view.findViewById(R.id.menu_key);		
		final MyProgress mProgressBar = (MyProgress) view.findViewById(R.id.progressBar1);
		mCursor.moveToPosition(position);
		final DlUlContextInfo datainfo = new DlUlContextInfo(mContext);
		datainfo.setdata(mCursor);	
		int iIconid;
		// A record whose server name matches this literal gets that service's icons; any other
		// server uses the second icon set.
		if (datainfo.mServerName.equals("SugarSync")) {
			iIconid = mIsDownload ? R.drawable.stat_sys_download_sugarsync : R.drawable.stat_sys_upload_sugarsync;
		}
		else {
			iIconid = mIsDownload ? R.drawable.stat_sys_download_baidu : R.drawable.stat_sys_upload_baidu; 
		}
		// Reset the row to its defaults first, because views are reused and the switch below
		// changes only what its status needs.
		mButton.setVisibility(View.VISIBLE);		
		mFilename.setText(mString.cutName(datainfo.mSourcePath)+"  "+datainfo.mTargetPath);
		mProgressBar.setVisibility(View.GONE);
		mProgressBar.setProgress(0);
		mProgressBar.setText("");
		
		int iStatusid = 0,iActionIcon;		
		iActionIcon = mIsDownload ? R.drawable.file_download : R.drawable.file_upload;
		switch (datainfo.getStatus()) {
			case DlUlContextInfo.DONE:
				// mFinishDate is read as milliseconds since the epoch, which is what the Date
				// constructor expects; a finished row shows only the target name and time, and its
				// button is hidden.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            Date resultdate = new Date(datainfo.mFinishDate);
	            mButton.setVisibility(View.GONE);
	            mFilename.setText(mString.cutName(datainfo.mTargetPath));
	            mFileStatus.setText(sdf.format(resultdate));
				break;
			case DlUlContextInfo.FAIL:
				iActionIcon = R.drawable.ic_info_fail;
				iStatusid = mIsDownload ? R.string.list_info_download_fail: R.string.list_info_upload_fail; 
				mProgressBar.setProgress(0);
				break;
			case DlUlContextInfo.UPLOADING:
			case DlUlContextInfo.DOWNLOADING:
				mProgressBar.setVisibility(View.VISIBLE);				
				int percentage;
				// Example: 512 of 2048 bytes gives 512*100/2048 = 25%; the 100L keeps the product
				// in long arithmetic, and a zero original size shows 0% instead of dividing by
				// zero.
				if (datainfo.mOriSize != 0) 	
					percentage = (int)(datainfo.mDoingSize * 100L/ datainfo.mOriSize);
				else				
					percentage = 0;				
				mProgressBar.setProgress(percentage);
				mProgressBar.setText(datainfo.mDoingSize, datainfo.mOriSize);
				mFileStatus.setText(" " +Integer.toString(percentage) + "%");
				iActionIcon = R.drawable.pause; 
				break;
			case DlUlContextInfo.CANCEL:
				mProgressBar.setProgress(0);
				iStatusid = R.string.list_info_cancel;
				break;
			case DlUlContextInfo.WAITING:
			case DlUlContextInfo.CREATEFOLDER:
			case DlUlContextInfo.RESUME:
				mProgressBar.setProgress(0);			
				iStatusid = R.string.list_info_waiting;
				break;				
			
		}	
		
		mButton.setBackgroundResource(iActionIcon);
		mDisplayIcon.setBackgroundResource(iIconid);		
		// Zero means the case either wrote its own text (finish time or percentage) or chose none,
		// so the label is replaced only when a string resource was picked.
		if (iStatusid != 0) {  
			mFileStatus.setText(mContext.getText(iStatusid));
		}
		
		// Tags the button with the row's first column.
		mButton.setTag(mCursor.getString(0));
		mButton.setOnClickListener(new View.OnClickListener(){
			   public void onClick(final View v) {				  
				   Log.i(TAG, "onClick Select Item Data Status="+datainfo.getStatus()+" mSourcePath="+
					   datainfo.mSourcePath);
				   Log.i(TAG, "onClick Select Item Data mTargetPath="+datainfo.mTargetPath);	
			   }																				  
		});
		
		// Copied into a final local so the touch listener can restore the icon the row was bound
		// with.
		final int iActionIcon2 = iActionIcon; 
		mButton.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				// While pressed, the button shows the pressed icon for the mode, or the pause or
				// failure icon if the record is transferring or failed.
				switch(event.getAction()) {					
		        case MotionEvent.ACTION_DOWN:
		        	int drawableid;
		        	Log.d(TAG,"Press Action MotionEvent.ACTION_DOWN");						   
		        	drawableid = mIsDownload ? R.drawable.file_download_press : R.drawable.file_upload_press; 
		        	switch (datainfo.getStatus()) {
		        	case DlUlContextInfo.UPLOADING:
		        	case DlUlContextInfo.DOWNLOADING:
		        		drawableid = R.drawable.pause;
		        		break;
		        	case DlUlContextInfo.FAIL:
		        		drawableid = R.drawable.ic_info_fail;
		        		break;
		        	}
		        	mButton.setImageDrawable(mResources.getDrawable(drawableid));
		        	break;
		        case MotionEvent.ACTION_CANCEL:
		        	// A cancelled touch only restores the icon; a release toggles the transfer.
		        	mButton.setImageDrawable(mResources.getDrawable(iActionIcon2));
		        	break;
		        case MotionEvent.ACTION_UP:
		        	// A release toggles the transfer: a pause shows the cancel text, a resume
		        	// shows the waiting text, and the progress bar is hidden either way.
		        	int iStatus = setnIntent(datainfo);		        	
		        	if (iStatus == CloudMulitDownloadManager.iPause) {
		        		mProgressBar.setVisibility(View.GONE);
		        		mProgressBar.setProgress(0);
		        		mFileStatus.setText(mContext.getText(R.string.list_info_cancel));
		        	}
		        	else{
		        		mProgressBar.setVisibility(View.GONE);
		        		mProgressBar.setProgress(0);			
						mFileStatus.setText(mContext.getText(R.string.list_info_waiting));
		        	}		        			        	
		        	Log.d(TAG,"Press Action MotionEvent.ACTION_UP");
		        	mButton.setImageDrawable(mResources.getDrawable(iActionIcon2));
		        	break;
		        }
				// Returning true consumes every touch event on the button.
				return true;
			}
		});			
	}	
}
