/*
 * Loads an XML resource from the class path and flattens it into a map from colon-joined element
 * paths to their text, so <a><b>1</b></a> gives the key "a:b" with the value "1". load must run
 * before getString, which only reads the map.
 */
package com.qihoo.speechrecognition;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析xml属性配置文件
 */
public class XmlParser {
    private Map<String, String> values = new HashMap<String, String>();

    private String resourceName;

    private XmlParser() {
    }

    public XmlParser(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Walks the children depth-first, extending prefix with each element name. A text node whose
     * stripped value is empty is skipped, so whitespace between elements stores nothing, and a
     * later text under the same path overwrites an earlier one.
     */
    public void parse(String prefix, Node node, Map<String, String> values) {
        if (node.hasChildNodes()) {
            String key = null, nodeName = null, value = null;
            NodeList nodeList = node.getChildNodes();

            for (int i = 0, cnt = nodeList.getLength(); i < cnt; ++i) {
                key = null;
                nodeName = null;
                value = null;
                Node currentNode = nodeList.item(i);
                value = currentNode.getNodeValue();
                if (value != null) {
                    // Spaces inside the text are removed too, so "a b" is stored as "ab"; the
                    // character class also contains '|', so pipe characters are removed as well.
                    value = value.replaceAll("[\r|\n|\t| ]", ""); // 去除多余的空格、tab、回车、换行等字符。
                }
                if (Node.TEXT_NODE == currentNode.getNodeType() && value != null
                        && !TextUtils.equals("", value)) {
                    values.put(prefix, value);
                } else if (Node.ELEMENT_NODE == currentNode.getNodeType()) {
                    nodeName = currentNode.getNodeName();
                    key = prefix == null ? nodeName : new StringBuilder(prefix)
                            .append(":").append(nodeName).toString();
                    parse(key, currentNode, values);
                }
            }
        }
    }

    public boolean load() {
        boolean bRtn = true;
        InputStream is = null;

        // Cleared first, so values from an earlier load do not survive a failed one.
        values.clear();
        try {
            is = XmlParser.class.getResourceAsStream(resourceName);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(is);
            // normalize merges adjacent text nodes, so each element's text is stored as a single
            // value.
            doc.normalize();
            parse(null, doc, values);
        } catch (Exception e) {
            // Any exception, including a resource that cannot be found, makes load return false.
            bRtn = false;
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bRtn;
    }

    public String getString(String keyName) {
        if (values.containsKey(keyName)) {
            return values.get(keyName);
        } else {
            // A missing key gives null; keys have the form "root:child".
            return null;
        }
    }
}
