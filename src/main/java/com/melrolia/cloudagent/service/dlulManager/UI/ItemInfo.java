/*
 * Plain holder that bundles one transfer record's DlUlContextInfo with the icon, name, status,
 * button, progress bar and checkbox views of one row, plus three integer ids.
 */
package com.melrolia.cloudagent.service.dlulManager.UI;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.cloudagent.provider.DlUlContextInfo;

public class ItemInfo{
    public DlUlContextInfo mDlUlContextInfo;  
    
    public ImageView mDisplayIcon = null;
    public TextView mFilename = null;
    public TextView mFileStatus = null;
    public ImageView mButton = null;
    public MyProgress mProgressBar = null;
    public CheckBox mCheckBox = null;
    
    public int mUsingLayout,mIconId,mActionIcon;
    
    public ItemInfo() {
    }
}
