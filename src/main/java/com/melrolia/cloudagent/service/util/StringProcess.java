/*
 * Provides string and path helpers for the cloud sync agent. It maps server names to the ids in
 * CloudStorageAccess, splits '/'-separated cloud paths into folder and name parts, and builds
 * local download folders that must stay inside their base directory. It also picks non-clashing
 * file names for downloads (checked against the local disk) and for uploads (checked against two
 * content-provider tables). Smaller helpers guess MIME types, convert timestamps and read system
 * properties. Only isFileExists and checkUploadFileName use mContext, so it must be set, through
 * the constructor or setContext, before either is called.
 */
package com.melrolia.cloudagent.service.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudStoreInfo;
import com.melrolia.cloudagent.provider.DlUlContextInfo;
import com.melrolia.cloudagent.service.CloudStorageAccess;
import com.melrolia.cloudagent.service.baidu.util.BaiduAccess;
import com.melrolia.cloudagent.service.sugarsync.util.ConnUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringProcess {

	private static final String TAG = "Could_StringProcess";
	/**
	 * Used only by the content-resolver queries in isFileExists and checkUploadFileName; null
	 * until set.
	 */
	Context mContext = null;
	/**
	 * Overwritten by getServername, including with null when the id is unknown.
	 */
	public String mServername = null;

	//initial context and servername 
	public StringProcess(Context context, String servername) {
		mContext = context;
		mServername = servername;
	}
	
	public void setContext(Context lContext) {
		mContext = lContext;
	}
	
	public void setServerName(String server) {
		mServername = server;
	}
	
	/**
	 * Matches exactly and case-sensitively; any other name, such as "baidu", maps to 0.
	 */
	public int getServerId(String name) {
		if(name.equals("SugarSync"))
			return CloudStorageAccess.SugarSync;
		else if(name.equals("Baidu"))
			return CloudStorageAccess.Baidu;
		else 
			return 0;
		
	}
	/**
	 * Besides returning the name, stores it in mServername, so a later read of the field sees the
	 * last id looked up.
	 */
	public String getServername(int CloudServer) {
		switch (CloudServer) {
		case CloudStorageAccess.SugarSync:
			mServername = "SugarSync";
			break;
		case CloudStorageAccess.Baidu:
			mServername = "Baidu";
			break;
		default:
			Log.e(TAG, "Error download Item");
			mServername = null;
			return null;
		}
		return mServername;
	}

	/**
	 * Builds a local folder from the folder part of strFileName, creates it and returns it with a
	 * trailing '/'; strFileName must contain a '/'.
	 */
	public String getTmpPath(String tmpstr, String strFileName) {
		String strPath = null;
		// "ThumbNail" is the only value that selects a folder under external storage; every other
		// tmpstr selects the public Downloads folder.
		if(tmpstr.equals("ThumbNail"))
			strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/" + tmpstr;
		else {	//download folder
			File externalStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			strPath = externalStorageDir.getAbsolutePath(); 
		}
		if (strPath == null)
			return null;
		 String basePath = strPath;
		 // Appends everything before the last '/', so with base "/sdcard/Download" and "/a/b.jpg"
		 // the path is "/sdcard/Download/a"; strFileName should start with '/' for the join to
		 // form a path segment.
		 strPath = strPath + strFileName.substring(0, strFileName.lastIndexOf('/'));
		 // Rejects a folder part that resolves outside the base, such as "/../x", before mkdirs
		 // can create anything.
		 if (!isInsideFolder(basePath, strPath))
			 return null;
			File fileFullPathName = new File(strPath);
			fileFullPathName.mkdirs();		

			return strPath+ "/";
	}

	/**
	 * Compares canonical forms, so ".." segments and links are resolved first; a failure to
	 * resolve counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String canonicalBase = new File(base).getCanonicalPath();
			String canonicalPath = new File(path).getCanonicalPath();
			// The separator is added before the prefix test so "/data/dl2" is not taken as inside
			// "/data/dl".
			return canonicalPath.equals(canonicalBase)
					|| canonicalPath.startsWith(canonicalBase.endsWith(File.separator)
							? canonicalBase : canonicalBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * "/a/b/" becomes "/a/b" and then "/a"; the input needs at least one '/' left after the
	 * trailing one is removed.
	 */
	public String cutFolderName(String strFolderName) {
		String cutdata = strFolderName;
		cutdata = cutLastSlash(cutdata);
		return cutdata.substring(0, (cutdata.lastIndexOf("/")));
	}
	
	/**
	 * Removes only a single trailing '/'; "/a//" becomes "/a/". An empty string is returned
	 * unchanged.
	 */
	public String cutLastSlash(String strFolderName) {
		String cutdata = strFolderName;
		if(cutdata.endsWith("/")){
			cutdata = cutdata.substring(0, (cutdata.lastIndexOf('/')));
			Log.d(TAG, " 11 String=" + cutdata);
		}
		return cutdata;
	}
	
	/**
	 * Returns the last path segment: "/a/b/" gives "b", and a string with no '/' is returned whole
	 * because lastIndexOf gives -1.
	 */
	public String cutName(String newName) {
		String cutdata = newName;
		cutdata = cutLastSlash(cutdata);
		return cutdata.substring((cutdata.lastIndexOf("/"))+1);
	}

	/**
	 * Keeps the XML before the first <displayName> and from the first </displayName> on, and puts
	 * the escaped last segment of newName between them; xmldata must contain both tags.
	 */
	public String renameInfoxml(String newName, String xmldata) {
		String cutdata = newName;
		String tmpxml = xmldata;
		cutdata = cutName(cutdata);

		tmpxml = tmpxml.substring(0, (tmpxml.indexOf("<displayName>")));
		tmpxml += "<displayName>";
		tmpxml += ConnUtil.escapeXml(cutdata);
		tmpxml += xmldata.substring((xmldata.indexOf("</displayName>")));
		return tmpxml;
	}	

	/**
	 * Returns the path from the first BaiduAccess.BaiduRootSplit on, after one trailing '/' is
	 * dropped, or null when the marker is absent.
	 */
	public String getBaiduPath(String strFullPath) {
		strFullPath = cutLastSlash(strFullPath);
		int stringIndex = strFullPath.indexOf(BaiduAccess.BaiduRootSplit);
		if(stringIndex == -1)
			return null;

		return strFullPath.substring(stringIndex);
	}

	/**
	 * Returns the first free local path for a download, trying "name.ext", then "name (1).ext",
	 * "name (2).ext" and so on.
	 */
	public String checkDownloadFileName(String sourceDisplayName, String Target) {
		if(sourceDisplayName == null || Target == null)
			return null;

		String oldFilename = sourceDisplayName;
		String strExt = null;
		String newName = null;
		// Normalises Target to exactly one trailing '/' so the name joins cleanly whether or not
		// the caller gave one.
		Target = cutLastSlash(Target);
		Target +=  "/";
		String oldFilenameTmp = sourceDisplayName;
		// Returns null when the display name would leave Target, for example "../x".
		if (!isInsideFolder(Target, Target + oldFilenameTmp))
			return null;

		boolean isOldName = false;
		int sno = 0;
      	int extPos=oldFilenameTmp.lastIndexOf(".");
		// extPos > 0 keeps a leading-dot name such as ".profile" whole, so the counter goes at its
		// end: ".profile (1)".
		if (extPos>0){
			oldFilename=oldFilenameTmp.substring(0,extPos);
			strExt=oldFilenameTmp.substring(extPos);
		}else{
			oldFilename=oldFilenameTmp;			
		}
		// Each pass checks the disk; with "a.txt" and "a (1).txt" present, the loop tries sno 0, 1
		// and 2 and returns ".../a (2).txt".
		do {
			if(sno == 0)
				newName = Target + oldFilenameTmp;
			else{
                if(strExt != null)
				    newName = Target + oldFilename + " (" + sno + ")" + strExt;
                else
                    newName = Target + oldFilename + " (" + sno + ")";
			}
			Log.d(TAG, "newName = " + newName);
			File file = new File(newName);
			isOldName = file.exists();
			Log.d(TAG, " isOldName =" + isOldName);
			sno++;
		} while (isOldName);
		return newName;
	}
	/**
	 * True when the provider at uri holds at least one row whose fullPath equals newTargetFileName
	 * exactly.
	 */
	public boolean isFileExists(Uri uri , String newTargetFileName)
    {
        Cursor mcursor ;
        boolean isOldName = false;
        mcursor = mContext.getContentResolver().query(uri, CloudStoreInfo.Account_Context_IsFolder,
                "(fullPath =?)", new String[]{newTargetFileName}, null);
        if(mcursor.getCount() > 0){
            isOldName = true;
        } else{
            isOldName = false;
        }
        mcursor.close();    
        return isOldName;
    }
	/**
	 * Works like checkDownloadFileName, but a name counts as taken when the provider at uri
	 * already lists it or the upload-manager table has an active entry for it; there is no
	 * containment check here.
	 */
	public String checkUploadFileName(Uri uri , String sourceDisplayName, String Target) {
		if(uri == null||sourceDisplayName == null || Target == null)
			return null;

		String oldFilename = sourceDisplayName;
		String strExt = null;
		String newName = null;
		Target = cutLastSlash(Target);
		Target +=  "/";
		String oldFilenameTmp = sourceDisplayName;

		boolean isOldName = false;
		int sno = 0;
      	int extPos=oldFilenameTmp.lastIndexOf(".");
		if (extPos>0){
			oldFilename=oldFilenameTmp.substring(0,extPos);
			strExt=oldFilenameTmp.substring(extPos);
		}else{
			oldFilename=oldFilenameTmp;			
		}
		do {
			if(sno == 0)
				newName = Target + oldFilenameTmp;
			else{
				if(strExt != null)
					newName = Target + oldFilename + " (" + sno + ")" + strExt;
				else
					newName = Target + oldFilename + " (" + sno + ")";
			}
			Log.d(TAG, "newName = " + newName);
			isOldName = isFileExists(uri , newName);
			Log.d(TAG, "isOldName = " + isOldName);
			 // The upload-manager table is consulted only when the first query found no match.
			 if(!isOldName){
				 int status;
				 Uri uluri = CloudStoreInfo.ManagerDLandULColumns.ManagerUL_URI;
		         Cursor mcursor = mContext.getContentResolver().query(uluri, CloudStoreInfo.DLUL_ListFile,
						 "(Target_Path =?)",
						 new String[]{newName}, "Target_Path AND GroupItem");
		         int nsize = mcursor.getCount();
		         mcursor.moveToFirst();
		         // a pending upload to the same target also reserves the name
		         for (int i = 0; i<nsize; i++){
					 status = mcursor.getInt(mcursor.getColumnIndex("Status"));
		         	// Rows in any other status do not block the name, so a name whose earlier
		         	// transfer has left these three states can be reused.
		         	if (status == DlUlContextInfo.DOWNLOADING || status == DlUlContextInfo.UPLOADING || status == DlUlContextInfo.CREATEFOLDER)
		         	{
		         		isOldName = true;
		         		break;
		         	}
		         	mcursor.moveToNext();
		         }
		         mcursor.close();			 
			 }
			 Log.d(TAG, "isOldName 2 = " + isOldName);
			 sno++;
		} while (isOldName);
		return newName;
	}	

	/**
	 * The name is lowercased first, so extensions match in any case; each test is a suffix test,
	 * and a null or unmatched name gives "application/octet-stream".
	 */
	public String findMIMETypeFromFilename(String strFilename)
	{
	    if(strFilename == null) return "application/octet-stream";

	    String strLowerCase=strFilename.toLowerCase();

	    //image/*
	    if(strLowerCase.endsWith(".jpg")||strLowerCase.endsWith(".jpeg")||strLowerCase.endsWith(".jpe"))
	    {
	        return "image/jpeg";
	    }
	    else if(strLowerCase.endsWith(".png"))
	    {
	        return "image/png";
	    }
	    else if(strLowerCase.endsWith(".tif"))
	    {
	        return "image/tif";
	    }
	    else if(strLowerCase.endsWith(".bmp"))
	    {
	        return "image/bmp";
	    }
	    else if(strLowerCase.endsWith(".wbmp"))
	    {
	        return "image/vnd.wap.wbmp";
	    }
	    else if(strLowerCase.endsWith(".gif"))
	    {
	        return "image/gif";
	    }
	    //audio/*
	    else if(strLowerCase.endsWith(".mid")||strLowerCase.endsWith(".midi"))
	    {
	        return "audio/midi";
	    }
	    else if(strLowerCase.endsWith(".aac"))
	    {
	        return "audio/aac";
	    }
	    else if(strLowerCase.endsWith(".m4a"))
	    {
	        return "audio/m4a";
	    }
	    else if(strLowerCase.endsWith(".awb"))
	    {
	        return "audio/amr-wb";
	    }
	    else if(strLowerCase.endsWith(".amr"))
	    {
	        return "audio/amr";
	    }
	    else if(strLowerCase.endsWith(".wma"))
	    {
	        return "audio/x-ms-wma";
	    }
	    else if(strLowerCase.endsWith(".mp3"))
	    {
	        return "audio/mpeg";
	    }
	    else if(strLowerCase.endsWith(".mpga"))
	    {
	        return "audio/mpeg";
	    }
	    else if(strLowerCase.endsWith(".qcp"))
	    {
	        return "audio/qcelp";
	    }
	    else if(strLowerCase.endsWith(".wav"))
	    {
	        return "audio/wav";
	    }
	    //3gpp/*
	    else if(strLowerCase.endsWith(".3gp")||strLowerCase.endsWith(".3gp2"))
	    {
	        return "video/3gpp";
	    }
	    else if(strLowerCase.endsWith(".3gpp"))
	    {
	        return "audio/3gpp";
	    }
	    //video/*
	    else if(strLowerCase.endsWith(".mp4"))
	    {
	        return "video/mp4";
	    }
	    else if(strLowerCase.endsWith(".avi"))
	    {
	        return "video/avi";
	    }
	    else if(strLowerCase.endsWith(".asf"))
	    {
	        return "video/x-ms-asf";
	    }
	    else if(strLowerCase.endsWith(".divx"))
	    {
	        return "video/divx";
	    }
	    else if(strLowerCase.endsWith(".mpg")||
	                strLowerCase.endsWith(".mpe")||
	                strLowerCase.endsWith(".mpeg")||
	                strLowerCase.endsWith(".mp2")||
	                strLowerCase.endsWith(".mpa")||
	                strLowerCase.endsWith(".mpv2"))
	    {
	        return "video/mpg";
	    }
	    else if(strLowerCase.endsWith(".mov")||strLowerCase.endsWith(".qt"))
	    {
	        return "video/quicktime";
	    }
	    /**
	     * special file
	     */
	    //adobe
	    else if(strLowerCase.endsWith(".pdf"))
	    {
	        return "application/pdf";
	    }
	    //microsoft office
	    else if(strLowerCase.endsWith(".xls")||
	                strLowerCase.endsWith(".xla")||
	                strLowerCase.endsWith(".xlc")||
	                strLowerCase.endsWith(".xlm")||
	                strLowerCase.endsWith(".xlt")||
	                strLowerCase.endsWith(".xlw"))
	    {
	        return "application/vnd.ms-excel";
	    }
	    else if(strLowerCase.endsWith(".msg"))
	    {
	        return "application/vnd.ms-outlook";
	    }
	    else if(strLowerCase.endsWith(".rtf"))
	    {
	        return "application/rtf";
	    }
	    else if(strLowerCase.endsWith(".doc")||
	                strLowerCase.endsWith(".dot"))
	    {
	        return "application/msword";
	    }
	    else if(strLowerCase.endsWith(".ppt")||
	                strLowerCase.endsWith(".pps")||
	                strLowerCase.endsWith(".pot"))
	    {
	        return "application/vnd.ms-powerpoint";
	    }
	    else if(strLowerCase.endsWith(".zip"))
	    {
	        return "application/zip";
	    }
	    //text/*
	    else if(strLowerCase.endsWith(".txt")||
	                strLowerCase.endsWith(".c")||
	                strLowerCase.endsWith(".h")||
	                strLowerCase.endsWith(".bas")||
	                strLowerCase.endsWith(".java")||
	                strLowerCase.endsWith(".xml"))
	    {
	        return "text/plain";
	    }
	    else if(strLowerCase.endsWith(".html")||
	                strLowerCase.endsWith(".htm")||
	                strLowerCase.endsWith(".stm"))
	    {
	        return "text/html";
	    }
	    else if(strLowerCase.endsWith(".svg"))
	    {
	        return "image/svg+xml";
	    }
	    else if(strLowerCase.endsWith(".vcf"))
	    {
	        return "text/x-vcard";
	    }
	    //android
	    else if(strLowerCase.endsWith(".imy")||
	                strLowerCase.endsWith(".emy"))
	    {
	        return "audio/iMelody";
	    }
	    else if(strLowerCase.endsWith(".spx")||
	                strLowerCase.endsWith(".oga")||
	                strLowerCase.endsWith(".ogg"))
	    {
	        return "audio/ogg";
	    }
	    else if(strLowerCase.endsWith(".ogv"))
	    {
	        return "video/ogg";
	    }
	    else if(strLowerCase.endsWith(".flac"))
	    {
	        return "audio/flac";
	    }
	    else if(strLowerCase.endsWith(".axa"))
	    {
	        return "audio/axa";
	    }
	    else if(strLowerCase.endsWith(".xmf"))
	    {
	        return "audio/mobile-xmf";
	    }
	    else if(strLowerCase.endsWith(".apk"))
	    {
	        return "application/vnd.android.package-archive";
	    }


	    return "application/octet-stream";
	}
	
	/**
	 * Parses a timestamp with milliseconds and an RFC 822 zone such as "+0800" and returns its
	 * epoch milliseconds as a decimal string.
	 */
	public static String updateTime(String time) {
		String Value =time;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
		// this static method has no lock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		try {
			Date date = sdf.parse(Value);
			Value  = Long.toString(date.getTime());
		} catch (ParseException e) {
			// unparseable input is returned unchanged
		}
		
		return Value;
	}	
	
	/**
	 * Rejects null, an empty name and names holding any of \ / : * ? " < > |; surrounding spaces
	 * are trimmed before the test.
	 */
	public boolean checkFilenameValid(String name) {
		if(name == null) {
			return false;
		}
		else{
			name = name.trim();
			if (name.isEmpty() || name.contains("\\") || name.contains("/") || name.contains(":") || name.contains("*") || name.contains("?") || name.contains("\"") || name.contains("<") || name.contains(">") || name.contains("|")) {
				return false;
			} else {
				return true;
			}
		}			
	}

	/**
	 * Reads android.os.SystemProperties.get(key, defValue) through reflection and returns defValue
	 * when the class, the method or the call fails.
	 */
	public String getSystemPropertiesValueOfString(String key, String defValue)
	{
		String retValue = defValue;
		try { 
			Class<?> MySystemProperty = Class.forName("android.os.SystemProperties");
			Class<?>[] pramClass={String.class,String.class};
			Method MyMethod = null;
			try {
				MyMethod = MySystemProperty.getDeclaredMethod("get", pramClass);
				
				try {
					// get is static, so the object passed as receiver is ignored; the class object
					// is only a placeholder.
					retValue = (String)(MyMethod.invoke(MySystemProperty,key,defValue));
				}catch (IllegalArgumentException e) { e.printStackTrace(); }
				 catch (IllegalAccessException  e) { e.printStackTrace(); }
				 catch (InvocationTargetException  e) { e.printStackTrace(); }
			}catch (NoSuchMethodException e) { e.printStackTrace(); } 

			} catch (ClassNotFoundException e) { e.printStackTrace(); }
		return retValue;
	}
}
