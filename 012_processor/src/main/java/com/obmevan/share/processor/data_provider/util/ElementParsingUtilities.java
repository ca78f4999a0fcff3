package com.obmevan.share.processor.data_provider.util;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.logging.Logger;

public class ElementParsingUtilities{

    private static final Logger LOGGER = java.util.logging.Logger.getLogger( ElementParsingUtilities.class.getName() );

    /**
     * Parses the JSON content of the given StringMimeType into a map of elements.
     *
     * @param pData the StringMimeType from which to extract a Map<String, Element> representation.
     *
     * @return the mapped, deserialized configuration.
     */
    static public Map<String, Element> asElementMap ( final StringMimeType pData ) {
        // The JSON content must describe an object, whose keys are strings, to fit the unchecked
        // cast.
        return asElementMap( (Map<String, Object>)JSON.JSON.parse(pData.getContent(), Map.class).getOrRethrow() );
    }


    /**
     * Values that are already Elements are kept; StringMimeType values and any other values (serialized to JSON)
     * are turned into Elements.
     *
     * @param pData the map from which to extract a Map<String, Element> representation.
     *
     * @return an immutable map of the converted elements, in the order of the given map.
     */
    public static Map<String, Element> asElementMap ( final Map<String, Object> pData ) {

        // A LinkedHashMap keeps the input order, and ImmutableMap.copyOf then preserves it.
        final Map<String, Element> result = Maps.newLinkedHashMap();

        for ( Map.Entry<String, Object> entry : pData.entrySet() ) {

            if ( entry.getValue() instanceof Element ) {
                result.put( entry.getKey(),
                        ( Element ) entry.getValue() );
            }
            else if ( entry.getValue() instanceof StringMimeType ) {
                result.put( entry.getKey(), Element.Factory.from( (StringMimeType) entry.getValue() ).get() );
            }
            else {
                // Any other value, such as a nested map or list, is first serialised to JSON and
                // then wrapped as an element.
                result.put( entry.getKey(),
                        Element.Factory.from(
                    DataStructure.create( entry.getValue() ).to( StringMimeType.FORMAT_TYPE.JSON )).get() );
            }
        }

        // The result cannot be modified, and later changes to pData are not reflected in it.
        return ImmutableMap.copyOf( result );
    }


    /**
     * Parses the JSON content of each element back into plain data.
     */
    static public Map<String, Object> asParsedData ( final Map<String, Element> pData ) {

        final Map<String, Object> result = Maps.newLinkedHashMap();

        for ( Map.Entry<String, Element> entry : pData.entrySet() ) {
            // Each element is rendered to its content and parsed back, so the result holds plain
            // parsed data rather than Elements.
            result.put( entry.getKey(), JSON.JSON.parse( entry.getValue().to( "" ).getContent() ).getOrRethrow() );
        }

        return ImmutableMap.copyOf( result );
    }

}
