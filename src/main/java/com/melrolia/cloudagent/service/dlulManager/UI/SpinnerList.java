/*
 * Keeps a process-wide, static list of spinner entries, each pairing a transfer type with the
 * provider table it reads and the two list adapters that show its in-progress and finished
 * records. Callers append entries, then pick one by index through the shared current selection.
 */
package com.melrolia.cloudagent.service.dlulManager.UI;

import android.net.Uri;

import com.melrolia.cloudagent.provider.CloudStoreInfo;

import java.util.ArrayList;
import java.util.List;

public class SpinnerList {
    public static final int TYPE_UPLOAD = 1;
    public static final int TYPE_DOWNLOAD = 2;
    
    /**
     * Entries are only ever appended, so an entry's index is its insertion order; dlulFileList
     * relies on the download entry sitting at 0 and the upload entry at 1.
     */
    private static final List<SpinnerItem> context = new ArrayList<SpinnerItem>();
    /**
     * Shared by every caller; getCurrentSpinnerItem throws IndexOutOfBoundsException if this index
     * is past the end of the list.
     */
    private static int sCurrentSelection = 0;
    
    private SpinnerList(){
        
    }
    
    public static void addUpload(String description){
        Uri uri = CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI;
        context.add(new SpinnerItem(TYPE_UPLOAD,uri,description));
    }
    
    public static void addDownload(String description){
        Uri uri = CloudStoreInfo.ManagerDLandULColumns.ManagerDL_URI;
        context.add(new SpinnerItem(TYPE_DOWNLOAD,uri,description));
    }
    
    public  static int getCount(){
        return context.size();
    }
    
    public static void setCurrentSelection(int pos) {
        sCurrentSelection = pos;
    }
    
    public static int getCurrentSelection(){
        return sCurrentSelection;
    }
    
    public static SpinnerItem getCurrentSpinnerItem(){
        return context.get(sCurrentSelection);
    }
    
    public static SpinnerItem getSpinnerItem(int pos) {
        int size = context.size();
        if(pos < 0 || pos > size){
            throw new IndexOutOfBoundsException();
        }
        return context.get(pos);
    }
    
    public static class SpinnerItem{
        public int type;
        public Uri dbroot;
        public String description;
        /**
         * Both adapters stay null until a caller assigns them; dlulFileList fills them in
         * generateSpinnerItem.
         */
        public dlulFileListAdapterCursor mDoingItem;
        public dlulFileListAdapterCursor mDoneItem;
        
        public SpinnerItem(int type,Uri root,String description){
            this.type = type;
            this.dbroot = root;
            this.description = description;
        }
    }
}
