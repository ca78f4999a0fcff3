package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonSetter;

/**
 * Skeleton implementation of an element.
 *
 */
// <editor-fold defaultstate="collapsed" desc="JavaDoc">
/**
 * Skeleton implementation of an element.
 *
 */
// </editor-fold>
public class Form {

    public static final String NAME = Form.class.getName();

    private String _class = "";
    private boolean _isEnabled = true;
    private boolean _isVisible = true;
    /**
     * Starts as the shared immutable empty list. setTags always replaces it with an immutable
     * copy.
     */
    private List<String> _tags = Collections.EMPTY_LIST;
    private String _label = "";

    // <editor-fold defaultstate="collapsed" desc="Form Constructor">
    /**
     * Form Constructor
     *
     * @param className the element class type
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Form Constructor
     *
     * @param className the element class type
     */
    // </editor-fold>
    public Form(String className) {
        // Whatever Validate.isValid rejects is stored as "".
        _class = Validate.isValid(className) ? className : "";
    }
    // </editor-fold>

    public boolean populate(Element element) {
        // Copies only the tags from the other element and leaves everything else as it is. Always
        // returns true.
        setTags(element.getTags());
        return true;
    }

    // <editor-fold defaultstate="collapsed" desc="Methods">
    /**
     * Set the {@link #getClassType() getClassType()} property.
     *
     * @param className the class type
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Set the {@link #getClassType() getClassType()} property.
     *
     * @param className the class type
     */
    // </editor-fold>
    public final void setClassType(String className) {
        _class = Validate.isValid(className) ? className : "";
    }

    /**
     * Returns the class type property.
     *
     * @return the class type
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the class type property.
     *
     * @return the class type
     */
    // </editor-fold>
    public final String getClassType() {
        return _class;
    }

    // <editor-fold defaultstate="collapsed" desc="enabled/visible">
    /**
     * Sets the isEnabled/Enabled semantics on this element.
     *
     * @param enabled the isEnabled semantics
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the isEnabled/Enabled semantics on this element.
     *
     * @param enabled the isEnabled semantics
     */
    // </editor-fold>
    @JsonSetter("enabled")
    public final void isEnabled(boolean enabled) {
        // The method name does not follow the bean setter pattern, so the @JsonSetter annotation
        // is what binds the JSON "enabled" field to it.
        _isEnabled = enabled;
    }

    /**
     * Returns the current isEnabled/Enabled semantics of this element.
     *
     * @return the isEnabled semantics
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the current isEnabled/Enabled semantics of this element.
     *
     * @return the isEnabled semantics
     */
    // </editor-fold>
    public final boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * Get  visible semantics of this visible.
     *
     * @return the visible semantics
     */
    @JsonSetter("visible")
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Get  visible semantics of this visible.
     *
     * @return the visible semantics
     */
    // </editor-fold>
    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * Sets the visible semantics of this visible.
     *
     * @param visible true-visible
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the visible semantics of this visible.
     *
     * @param visible true-visible
     */
    // </editor-fold>
    public void setVisible(boolean visible) {
        _isVisible = visible;
    }
    // </editor-fold>

    /**
     * Sets the label of the element. This label is used for display purposes
     * mostly.
     *
     * @param label the label to set.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the label of the element. This label is used for display purposes
     * mostly.
     *
     * @param label the label to set.
     */
    // </editor-fold>
    public final void setLabel(String label) {
        // Rejected labels become "", so serializers write an empty label instead of the rejected
        // value.
        _label = Validate.isValid(label) ? label : "";
    }

    /**
     * Get the label value. This value is used for display purposes.
     *
     * @return element label.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Get the label value. This value is used for display purposes.
     *
     * @return element label.
     */
    // </editor-fold>
    public final String getLabel() {
        return _label;
    }

    /**
     * Returns a list of tags associated with this element.
     *
     * @return string list of element tags.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns a list of tags associated with this element.
     *
     * @return string list of element tags.
     */
    // </editor-fold>
    public List<String> getTags() {
        return _tags;
    }

    /**
     * Sets the tag list associated with this element.
     *
     * @param tags new tags to associate with this element.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the tag list associated with this element.
     *
     * @param tags new tags to associate with this element.
     */
    // </editor-fold>
    public void setTags(List<String> tags) {
        // The copy keeps later changes to the caller's list out of this element, and lets
        // getTags() hand out the same list without it being modified. A null list or a null tag
        // throws NullPointerException.
        _tags = ImmutableList.copyOf(tags);
    }
    // </editor-fold>
}
