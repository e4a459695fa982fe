// Stand-in for the maker's common library (not served by any registry): XML helpers over dom4j.
package com.al.common.utils;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLUtil {

    public static Document getDocument(InputStream inputStream) {
        try {
            return new SAXReader().read(inputStream);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Invalid XML document", e);
        }
    }

    public static List<Element> getChilds(Element element) {
        return element.elements();
    }
}
