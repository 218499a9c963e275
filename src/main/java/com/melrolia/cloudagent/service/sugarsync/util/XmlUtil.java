package com.melrolia.cloudagent.service.sugarsync.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XPath reads and pretty-printing of the XML documents SugarSync answers with.
 */
public class XmlUtil {

    /**
     * The text of every node the expression matches, in document order; a document that is not
     * well-formed throws XPathExpressionException.
     */
    public List<String> getNodeValues(String xml, String xpath) throws XPathExpressionException {
        // The whole document is parsed again on every call. No match gives an empty list, not
        // null.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(xpath, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // getTextContent joins the text of all descendants, so an element with child elements
            // gives their text run together.
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    /**
     * The document indented for the logs.
     */
    public String formatXml(String xml) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This property name is the one the Apache (Xalan) transformer reads. A transformer that
        // ignores it indents by its own default.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }
}
