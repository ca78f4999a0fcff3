/*
 * Wraps a string-keyed map of Element values, by default an insertion-ordered LinkedHashMap, and
 * forwards all ordinary Map calls to it. On top of that it adds presence checks and Optional
 * lookups. The typed lookup returns an entry that already has the requested class. For a Raw entry
 * it instead parses the content as JSON and builds a Primitive or Flag from the parsed value.
 */
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.processor.data_provider.elements.Flag;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Optional;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public class ElementMap extends ForwardingMap<String, Element> {

    /**
     * Backed by Collections.EMPTY_MAP, so this shared instance is immutable and any put through it
     * throws UnsupportedOperationException.
     */
    public static final ElementMap EMPTY = new ElementMap(Collections.EMPTY_MAP);
    private final JSON _json = new JSON.Default();
    private final Map<String, Element> _delegate;

    public ElementMap() {
        this(Maps.<String, Element>newLinkedHashMap());
    }

    public ElementMap(final Map<String, Element> delegate) {
        _delegate = delegate;
    }

    /**
     * True only if every given key is present, and true when no keys are given; a key mapped to
     * null still counts as present.
     */
    public boolean has(final String...keys) {
        for (final String key : keys) {
            if (!_delegate.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public Optional<? extends Element> getElement(final String key) {
        if (_delegate.containsKey(key)) {
            // A key that is present with a null value gives absent, the same as a missing key.
            return (Optional<? extends Element>) Optional.fromNullable(_delegate.get(key));
        }
        return Optional.absent();
    }

    public <SUBTYPE extends Element> Optional<SUBTYPE> getElement(
            final String key,
            final Class<SUBTYPE> type) {
        if (_delegate.containsKey(key)) {
            final Element element = _delegate.get(key);
            // An entry already of the requested class or a subclass is returned as is, and nothing
            // is parsed.
            if (element != null && type.isAssignableFrom(element.getClass())) {
                return (Optional<SUBTYPE>) Optional.fromNullable(element);
            } else if (element instanceof Raw) {
                // Raw elements are parsed and converted to the requested type where possible
                final Object result = _json.parse(((Raw) element).getValue().getContent()).getVal();
                if (result != null) {
                    // Only Primitive and Flag can be built from raw content; any other requested
                    // type, or a parsed value of another kind, falls through to absent.
                    if (type == Primitive.class) {
                        if (result instanceof String) {
                            return (Optional<SUBTYPE>) Optional.of(new Primitive((String) result));
                        } else if (result instanceof Number) {
                            return (Optional<SUBTYPE>) Optional.of(new Primitive((Number) result));
                        }
                    } else if (type == Flag.class) {
                        if (result instanceof Boolean) {
                            return (Optional<SUBTYPE>) Optional.of(new Flag((Boolean) result));
                        } else if (result.toString().equalsIgnoreCase("true")
                                || result.toString().equalsIgnoreCase("false")) {
                            // A non-boolean value whose text is true or false in any letter case
                            // also maps, so a parsed string "TRUE" gives Flag(true).
                            return (Optional<SUBTYPE>) Optional.of(new Flag(result.toString().equalsIgnoreCase("true")));
                        }
                    }
                }
            }
        }
        return Optional.absent();
    }

    @Override
    protected Map<String, Element> delegate() {
        return _delegate;
    }
}
