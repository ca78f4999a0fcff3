package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;

/**
 * Representation of a simple data field that holds a single text value.
 *
 */
// <editor-fold defaultstate="collapsed" desc="JavaDoc">
/**
 * An implementation of the {@link Element} interface for the simple {@code StringMimeType} values.
 *
 */
// </editor-fold>
public class TextElement extends Form implements Element {

    // <editor-fold defaultstate="collapsed" desc="Private Class Members">
    public static final String NAME = TextElement.class.getName();

    /**
     * Indicates the format of the text element. This is optional.
     */
    public enum FORMAT {

        TEXT,
        NUMERIC,
        URL,
        EMAIL,
    }
    /**
     * Holds "" rather than any argument rejected by setDefault.
     */
    private String _default = "";
    /**
     * Stays null until setAsString or setDefault runs. The no-arg constructor leaves it null, so
     * to() may write a null value.
     */
    private String _value;
    private FORMAT _format = FORMAT.TEXT;
    private String _id;
    private String _name;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">  
    public TextElement() {
        super(NAME);
    }

    public TextElement(String label, String defaultValue) {
        this();
        setLabel(label);
        // The value is still null at this point, so the default also becomes the initial value.
        setDefault(defaultValue);
    }

    public TextElement(String label, String defaultValue, FORMAT format) {
        this(label, defaultValue);
        setFormat(format);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Overriden Methods">
    /**
     * Specific implementation of the {@link Element#to(java.lang.String) Element.to(String)} method for
     * this value specific implementation.
     *
     * @return String representation of this object.
     *
     * @see Element#to(java.lang.String)
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Specific implementation of the {@link Element#to(java.lang.String) Element.to(String)} method for
     * this value specific implementation.
     *
     * @return String representation of this object.
     *
     * @see Element#to(java.lang.String)
     */
    // </editor-fold>
    @Override
    public final StringMimeType to(String id) {
        return new StringMimeType.Builder()
                .set("@class", NAME)
                .set("id", getID())
                .set("name", getName())
                .set("tags", getTags())
                .set("enabled", isEnabled())
                .set("label", getLabel())
                .set("default", getDefault())
                .set("value", getAsString())
                .set("format", getFormat().name())
                .as(StringMimeType.FORMAT_TYPE.JSON);
    }

    /**
     * Implementation of the
     * {@link Element#populate(com.obmevan.share.utils.json.parsing.StringMimeType) Element.populate()}:
     * parses the {@code mimeType} fields into this element.
     *
     * @param mimeType string representation of the content to parsed as
     * {@link StringMimeType.FORMAT_TYPE#JSON JSON}.
     *
     * @return if false the contents of this element are undefined.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Implementation of the
     * {@link Element#populate(com.obmevan.share.utils.json.parsing.StringMimeType) Element.populate()}:
     * parses the {@code mimeType} fields into this element.
     *
     * @param mimeType string representation of the content to parsed as
     * {@link StringMimeType.FORMAT_TYPE#JSON JSON}.
     *
     * @return if false the contents of this element are undefined.
     */
    // </editor-fold>
    @Override
    public final boolean populate(StringMimeType mimeType) {
        if (mimeType.getType() == StringMimeType.FORMAT_TYPE.JSON) {
            try {
                // For absent keys, Jackson's path() returns a missing node whose asText() is ""
                // and asBoolean() is false. So a missing id, name, label, default or value becomes
                // "", and a missing enabled becomes false.
                JsonNode node = OBJECT_MAPPER.readTree(mimeType.getContent());
                setID(node.path("id").asText());
                setName(node.path("name").asText());
                isEnabled(node.path("enabled").asBoolean());
                setLabel(node.path("label").asText());
                // setDefault runs before setAsString so the parsed value, even when "", wins over
                // the default that setDefault copies in.
                setDefault(node.path("default").asText());
                setAsString(node.path("value").asText());

                // Parse the tags
                List<String> tags = Lists.newArrayList();
                // A missing or non-array "tags" node has no elements, which gives an empty tag
                // list.
                Iterator<JsonNode> it = ImmutableList.copyOf(node.path("tags").getElements()).iterator();
                while (it.hasNext()) {
                    JsonNode tag = it.next();
                    tags.add(tag.asText());
                }
                setTags(tags);

                // Parse the formats
                if (node.has("format")) {
                    // The format changes only when the key exists. An unknown name makes
                    // Enum.valueOf throw IllegalArgumentException, which is logged and returns
                    // false with the earlier fields already set.
                    setFormat(Enum.valueOf(FORMAT.class, node.path("format").asText()));
                }

                return true;
            } catch (Exception ex) {
                Logger.getLogger(TextElement.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Reached for non-JSON input and after any parse failure.
        return false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="defaultValue/value">    
    /**
     * The format of text element.
     *
     * @param format text element format
     *
     * @see FORMAT
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * The format of text element.
     *
     * @param format text element format
     *
     * @see FORMAT
     */
    // </editor-fold>
    public final void setFormat(FORMAT format) {
        // Null becomes TEXT.
        _format = Optional.fromNullable(format).or(FORMAT.TEXT);
    }

    /**
     * get the format of text element. Default format type is
     * {@code FORMAT.TEXT}.
     *
     * @return element format
     *
     * @see FORMAT
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * get the format of text element. Default format type is
     * {@code FORMAT.TEXT}.
     *
     * @return element format
     *
     * @see FORMAT
     */
    // </editor-fold>
    public final FORMAT getFormat() {
        return _format;
    }

    @Override
    public final TYPE getType() {
        // Text elements report no TYPE, so callers receive null.
        return null;
    }

    /**
     * Sets the default value of the card. If this function is called before the
     * value is being set explicitly, the default value will also be used for
     * the current card value.
     *
     * @param defaultValue the default value
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the default value of the card. If this function is called before the
     * value is being set explicitly, the default value will also be used for
     * the current card value.
     *
     * @param defaultValue the default value
     */
    // </editor-fold>
    public final void setDefault(String defaultValue) {
        _default = Validate.isValid(defaultValue) ? defaultValue : "";
        // The value is filled only while none is set. The argument is passed on as given, so a
        // rejected default leaves _default as "" while the value receives the original argument.
        if (_value == null) {
            setAsString(defaultValue);
        }
    }

    /**
     * @return the default value of this element.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * @return the default value of this element.
     */
    // </editor-fold>
    public final String getDefault() {
        return _default;
    }

    /**
     * Returns the value of the card represented as a string.
     *
     * @return the value of the card.
     *
     * @see #setAsString(java.lang.String)
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the value of the card represented as a string.
     *
     * @return the value of the card.
     *
     * @see #setAsString(java.lang.String)
     */
    // </editor-fold>
    public final String getAsString() {
        return _value;
    }

    /**
     * Sets the value of this card from a string.
     *
     * @param value the value of the card.
     *
     * @see #getAsString()
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the value of this card from a string.
     *
     * @param value the value of the card.
     *
     * @see #getAsString()
     */
    // </editor-fold>
    public void setAsString(String value) {
        _value = value;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ID/NAME">
    @Override
    public String getID() {
        return _id;
    }

    @Override
    public void setID(String id) {
        _id = id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(String name) {
        _name = name;
    }
    // </editor-fold>
}
