/*
 * Carries an already-serialized value without interpreting it. to() hands back the held
 * StringMimeType whatever id is passed, and populate() stores what it is given and always reports
 * success.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

public class Raw extends Element.Default {

    public final static String NAME = Raw.class.getName();

    public interface Builder {
    }

    /**
     * Defaults to empty content of UNKNOWN format, so to() has something to return before any
     * value is set.
     */
    private StringMimeType _value = new StringMimeType(StringMimeType.FORMAT_TYPE.UNKNOWN, "");

    public Raw() {
    }

    public Raw(String $value) {
        setValue(new StringMimeType($value));
    }

    public Raw(StringMimeType $value) {
        setValue($value);
    }

    @Override
    public final StringMimeType to(String $id) {
        return _value;
    }

    @Override
    public final boolean populate(StringMimeType $stringVO) {
        _value = $stringVO;
        return true;
    }

    public final void setValue(StringMimeType $value) {
        _value = $value;
    }
    public final StringMimeType getValue() {
        return _value;
    }

    @Override
    public Element.TYPE getType() {
        return null;
    }
}
