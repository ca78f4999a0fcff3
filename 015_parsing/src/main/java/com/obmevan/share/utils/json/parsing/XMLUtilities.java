package com.obmevan.share.utils.json.parsing;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * XML text to objects. Failures are logged and give null.
 */
public class XMLUtilities {
    private static final Logger LOGGER = Logger.getLogger(XMLUtilities.class.getSimpleName());

    /**
     * Reads the first object of java.beans.XMLEncoder output. Null when the text does not decode
     * or the object is not of the given type.
     */
    public static <T> T getObjectFromXML(String xml, Class<T> type) {
        if(xml == null) return null;

        final Exception[] failure = new Exception[1];
        try(XMLDecoder decoder = new XMLDecoder(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, e -> failure[0] = e)) {
            final Object o = decoder.readObject();
            if(failure[0] == null && type.isInstance(o)) return type.cast(o);
        } catch(RuntimeException e) {
            failure[0] = e; }

        LOGGER.log(Level.WARNING, "Could not read a " + type.getName() + " from XML", failure[0]);
        return null; }

    /**
     * Parses XML text into a JDOM document; null when the text is not well-formed XML.
     */
    public static Document getXMLDocumentFromString(String xml) {
        if(xml == null) return null;

        try {
            return new SAXBuilder().build(new StringReader(xml));
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Could not parse XML", e);
            return null; }}
}
