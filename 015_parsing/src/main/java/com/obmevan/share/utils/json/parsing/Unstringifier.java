/*
 * Turns a StringMimeType's text into typed objects on demand, sending JSON through JSONUtilities
 * and XML through XMLUtilities. Each result is cached under the requested class, so repeated getAs
 * calls reuse it. getBasicDocumentStructure picks a Map for JSON and a JDOM Document for XML, and
 * getChild reads one top-level key or child element's text from that structure. Other format types
 * yield null.
 */
package com.obmevan.share.utils.json.parsing;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jdom.Document;

@Deprecated
public class Unstringifier {
    public static Unstringifier instanceFor(StringMimeType text) {
        return new Unstringifier(text); }

    private StringMimeType _stringVO = StringMimeType.Option.INVALID;
    /**
     * The cache is keyed by Class identity; because lookups use containsKey, a null result is
     * cached too.
     */
    private Map<Class, Object> _parsedValues = Maps.newIdentityHashMap();

    public Unstringifier(StringMimeType data) { _stringVO = data; }

    /**
     * A parse that fails is stored as null and not retried on later calls for the same class.
     */
    public <TYPE>TYPE getAs(Class<TYPE> type) {
        if(!_parsedValues.containsKey(type)) {
            switch(_stringVO.getType()) {
                case JSON: _parsedValues.put(type, getAsJSON(type)); break;
                case XML: _parsedValues.put(type, getAsXML(type)); break;
                default: return null; }}

        return (TYPE) _parsedValues.get(type); }

    /**
     * For JSON, a missing top-level key throws IllegalArgumentException; for XML, the text of the
     * root's named child is returned.
     */
    public final Object getChild(String key) throws Exception {
        switch(_stringVO.getType()) {
            case XML: return ((Document)getBasicDocumentStructure()).getRootElement().getChildText(key);
            case JSON:
                Map<String, Object> structure = (Map<String, Object>) getBasicDocumentStructure();
                if(!structure.containsKey(key))
                    throw new IllegalArgumentException("No key " + key + " in structure");
                return structure.get(key);

            default: return null; }}
    /**
     * Any exception from the lookup, such as a missing key, gives failedOption.
     */
    public final <T> T getChild(String key, T failedOption) {
        try {
            return (T) getChild(key);
        } catch(Exception e) {
            return failedOption; }}

    public final Object getBasicDocumentStructure() {
        switch(_stringVO.getType()) {
            case JSON:
                return getAs(Map.class);

            case XML:
                return getAs(Document.class);

            default:
                return null; }}

    private <TYPE>TYPE getAsJSON(Class<TYPE> type) {
        return JSONUtilities.parse(_stringVO.getContent(), type); }

    private <TYPE>TYPE getAsXML(Class<TYPE> type) {
        // Types other than Document are handed to XMLUtilities to build an object from the XML
        // text.
        if(type != Document.class)
            return XMLUtilities.getObjectFromXML(_stringVO.getContent(), type);

        return (TYPE)XMLUtilities.getXMLDocumentFromString(_stringVO.getContent()); }
}
