/*
 * Parses a SugarSync XML response into a DOM and walks it, writing what it finds to the local
 * database through CloudAccountContextInfo and collecting folder entries in mFolderinfo. The mode
 * argument picks the walk: user-info mode writes every element as a name/value pair, and the other
 * mode turns each element with several child nodes into one file or folder record whose child
 * elements become its fields. A caller may fill removeListData before a parse; ids of records
 * found again are removed from it, and it is reset to null at the end of every parse, so it must
 * be set again before each call.
 */
package com.melrolia.cloudagent.service.sugarsync.util;

import android.content.Context;
import android.util.Log;

import com.melrolia.cloudagent.provider.CloudAccountContextInfo;
import com.melrolia.cloudagent.service.util.QueryDBInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class xmlpaser {

    private static final String TAG = "Cloud_xmlpaser";
    private static final boolean DBG = false;

    private Context mContext = null;
    private String mFullPath = null;
    private String mCloudServer;

    public final int iParserUserInfo = 1;
    public final int iParserOtherData = 2;

    public xmlpaser(Context context, String cloudServer) {
        mContext = context;
        mCloudServer = cloudServer;
    }

    public void parserxml(String data, int writedatatype, String sfullPath)
            throws ParserConfigurationException, SAXException, IOException {

        // getBytes uses the platform default charset, which on Android is UTF-8.
        InputStream inStream = new ByteArrayInputStream(data.getBytes());
        parserxml(inStream, writedatatype, sfullPath);
    }

    public void parserxml(InputStream inStream, int writedatatype, String sfullPath)
            throws ParserConfigurationException, SAXException, IOException {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inStream);

            Element root = document.getDocumentElement();
            // Stored before walking, because both walkers build every path from this field.
            mFullPath = sfullPath;
            NodeList nodes = root.getChildNodes();

            if (writedatatype == iParserUserInfo) { // Init Userinfo 
                ListChildNodsSugarSyncUserInfo(nodes);
            } else {
                ListChildNods(nodes, null); // Init Folder list, cur=null, root
                                            // folder
            }

            removeListData = null;

    }

    /**
     * Keys are record ids as decimal strings, matching the Long.toString(id) lookups below.
     */
    public Map<String, QueryDBInfo.DownloadInfo> removeListData = null;
    /**
     * Nothing in this class clears the list, so entries pile up across parses with the same
     * instance.
     */
    public LinkedList<FolderInfo> mFolderinfo = new LinkedList<FolderInfo>();

    /**
     * One collected folder; bUserinfo records which walk produced it.
     */
    public class FolderInfo {
        boolean bUserinfo;
        long iDBRecordID;
        String strDisplayName;
        String strFullPath;
        String strContentLink;
        String strRef;
    }

    public void ListChildNodsSugarSyncUserInfo(NodeList nodes) {
        // A single child is taken as an element's own text, already stored through the parent's
        // getTextContent, so recursion stops there.
        if (nodes.getLength() == 1) {
            return;
        }

        for (int i = 0; i < nodes.getLength(); i++) {
            // Line breaks, spaces and comments between the elements are passed over.
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nodes.item(i);
            CloudAccountContextInfo cloudData = new CloudAccountContextInfo(mContext, mCloudServer);

            String strnodename = element.getTagName();
            // getTextContent joins the text of all descendants, so a parent element's value
            // includes its children's text.
            String strnodevalue = element.getTextContent();

            // mFullPath is never changed during recursion, so each element at any depth gets
            // mFullPath plus its tag, e.g. "/user" and "quota" give "/user/quota".
            cloudData.setFullPath(mFullPath + "/" + strnodename);
            long id = cloudData.writeUserinfo(strnodename, strnodevalue);

            // An id of 0 means nothing was written; an id of 42 removes the key "42".
            if (removeListData != null && id != 0) {
                Log.w("Cloud_xmlpaser", "do not remove Record ID=" + id);
                removeListData.remove(Long.toString(id));
            }

            if (cloudData.mFolderType == CloudAccountContextInfo.FOLDER_TYPE_FOLDER) {
                FolderInfo i_folderinfo = new FolderInfo();

                i_folderinfo.bUserinfo = true;
                i_folderinfo.iDBRecordID = id;
                i_folderinfo.strDisplayName = cloudData.mDisplayName;
                i_folderinfo.strFullPath = cloudData.mFullPath;
                i_folderinfo.strContentLink = cloudData.mContents;
                i_folderinfo.strRef = cloudData.mRef;
                mFolderinfo.add(i_folderinfo);
            }

            if (element.hasChildNodes()) {
                NodeList childNodes = element.getChildNodes();
                ListChildNodsSugarSyncUserInfo(childNodes);
            }

        }
    }

    public void ListChildNods(NodeList nodes, CloudAccountContextInfo cur) {
        // The root call passes a null cur, so the single-child check never stops the walk at the
        // top.
        if (nodes.getLength() == 1 && cur != null) {
            return;
        }

        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nodes.item(i);

            String strnodename = element.getTagName();
            String strnodevalue = element.getTextContent();

            if (cur != null) {
                // Each child's tag and text become a field of the enclosing record; a DisplayName
                // of "Photos" under mFullPath "/Sync" gives the path "/Sync/Photos".
                cur.setValue(strnodename, strnodevalue); // filldata
                if (element.getTagName().equalsIgnoreCase("DisplayName")) {
                    cur.setFullPath(mFullPath + "/" + strnodevalue);

                }
            }

            // Whitespace text nodes count as children, so an element holding one child element
            // plus line breaks still becomes its own record.
            if (element.hasChildNodes() == true
                    && element.getChildNodes().getLength() > 1) {
                CloudAccountContextInfo lcur = new CloudAccountContextInfo(mContext, mCloudServer);

                // Only a tag named "file", ignoring case, makes a file record; any other tag,
                // wrapper elements included, makes a folder record.
                if (strnodename.equalsIgnoreCase("file")) {
                    lcur.setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FILE);
                } else {
                    lcur.setFolderType(CloudAccountContextInfo.FOLDER_TYPE_FOLDER);
                }
                lcur.setmParentsId(mFullPath);

                // The record is filled from its children before it is saved, so DisplayName and
                // the path are already set.
                ListChildNods(element.getChildNodes(), lcur);
                // An update is tried first; 0 means no row was updated, so the record is inserted.
                // Only ids from updated rows are taken out of removeListData.
                long id = lcur.dbupdateData();
                if (id == 0) {
                    id = lcur.dbinsert();
                } else {
                    if (removeListData != null)
                        removeListData.remove(Long.toString(id));
                }

                // Folders from this walk are collected with bUserinfo false.
                if (lcur.mFolderType == CloudAccountContextInfo.FOLDER_TYPE_FOLDER) {
                    FolderInfo i_folderinfo = new FolderInfo();

                    i_folderinfo.bUserinfo = false;
                    i_folderinfo.iDBRecordID = id;
                    i_folderinfo.strDisplayName = lcur.mDisplayName;
                    i_folderinfo.strFullPath = lcur.mFullPath;
                    i_folderinfo.strContentLink = lcur.mContents;
                    i_folderinfo.strRef = lcur.mRef;
                    mFolderinfo.add(i_folderinfo);
                }
            }
        }
    }

}
