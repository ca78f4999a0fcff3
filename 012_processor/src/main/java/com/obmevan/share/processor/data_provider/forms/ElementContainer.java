package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An element that encapsulates (sumbits) another element.
 * form is submitted or, for EditMODEs, if
 * the editable property is set to "true".</p>
 */
// <editor-fold defaultstate="collapsed" desc="JavaDoc Text">
/**
 * An element that encapsulates (sumbits) another element.
 * form is submitted or, for EditMODEs, if
 * the editable property is set to "true".</p>
 */
// </editor-fold>
public class ElementContainer extends Form implements Element {

    public static final String NAME = ElementContainer.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Holds the wrapped element. The no-element and (label, isSubmitted) constructors leave this
     * field null, so setElement must run before to() or getElement(). An absent value makes get()
     * throw IllegalStateException.
     */
    private Optional<Element> _element;
    /**
     * New containers start as submitted and not editable unless a constructor or setter changes
     * that.
     */
    private boolean _isSubmitted = true;
    private boolean _isEditable = false;
    private String _id;
    private String _name;

    // <editor-fold defaultstate="collapsed" desc="Constructors">  
    /**
     * Constructor. The element contained in the container must be set explicitly using {@link #setElement(com.obmevan.share.processor.data_provider.Element)
     * }
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">  
    /**
     * Constructor. The element contained in the container must be set explicitly using {@link #setElement(com.obmevan.share.processor.data_provider.Element)
     * }
     */
    // </editor-fold>
    public ElementContainer() {
        // The element field stays null until setElement is called.
        super(NAME);
    }

    /**
     * Sets the label and submitted flag of the container.
     *
     * @param label element label
     * @param isSubmitted is element submitted when the form is submmited with
     * all other elements
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">  
    /**
     * Sets the label and submitted flag of the container.
     *
     * @param label element label
     * @param isSubmitted is element submitted when the form is submmited with
     * all other elements
     */
    // </editor-fold>
    public ElementContainer(String label, boolean isSubmitted) {
        super(NAME);
        setLabel(label);
        // No element is set here, so setElement must be called before this container is
        // serialized.
        _isSubmitted = isSubmitted;
    }

    /**
     * Container element constructor. Creates a container for another element.
     * Uses the containers default submiited and editable flags.
     *
     * @param label container element label
     * @param element encapsulated element
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">  
    /**
     * Container element constructor. Creates a container for another element.
     * Uses the containers default submiited and editable flags.
     *
     * @param label container element label
     * @param element encapsulated element
     */
    // </editor-fold>
    public ElementContainer(String label, Element element) {
        super(NAME);
        setLabel(label);
        // A null element is stored as absent rather than null.
        _element = Optional.fromNullable(element);
    }

    /**
     * Container element constructor. Creates a container for another element.
     * Uses the containers default editable flag.
     *
     * @param label container element label
     * @param element encapsulated element
     * @param isSubmitted is element submitted when the form is submmited with
     * all other elements
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">  
    /**
     * Container element constructor. Creates a container for another element.
     * Uses the containers default editable flag.
     *
     * @param label container element label
     * @param element encapsulated element
     * @param isSubmitted is element submitted when the form is submmited with
     * all other elements
     */
    // </editor-fold>
    public ElementContainer(String label, Element element, boolean isSubmitted) {
        super(NAME);
        setLabel(label);
        _isSubmitted = isSubmitted;
        _element = Optional.fromNullable(element);
    }

    /**
     * Container element constructor. Creates a container for another element.
     *
     * @param label container element label
     * @param element encapsulated element
     * @param isSubmitted is element submitted when the form is submmited with
     * all other elements
     * @param isEditable if the element editable/visible in Edit MODEs
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">  
    /**
     * Container element constructor. Creates a container for another element.
     *
     * @param label container element label
     * @param element encapsulated element
     * @param isSubmitted is element submitted when the form is submmited with
     * all other elements
     * @param isEditable if the element editable/visible in Edit MODEs
     */
    // </editor-fold>
    public ElementContainer(String label, Element element, boolean isSubmitted, boolean isEditable) {
        super(NAME);
        setLabel(label);
        _isSubmitted = isSubmitted;
        _isEditable = isEditable;
        _element = Optional.fromNullable(element);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Implement: Element">
    /**
     * Implementation of the {@link Element#to(java.lang.String) Element.to()}:
     * converts all fields of this element into a String representation.
     *
     * @return string represnetation of this elemnt
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Implementation of the {@link Element#to(java.lang.String) Element.to()}:
     * converts all fields of this element into a String representation.
     *
     * @return string represnetation of this elemnt
     */
    // </editor-fold>
    @Override
    public final StringMimeType to(String id) {
        // Requires a contained element. That element is serialized with an empty id prefix and
        // nested as the "element" field. The "visible" flag is written here as well.
        return new StringMimeType.Builder()
                .set("@class", NAME)
                .set("id", getID())
                .set("name", getName())
                .set("tags", getTags())
                .set("element", _element.get().to(""))
                .set("label", getLabel())
                .set("enabled", isEnabled())
                .set("submitted", isSubmitted())
                .set("editable", isEditable())
                .set("visible", isVisible())
                .as(StringMimeType.FORMAT_TYPE.JSON);
    }

    /**
     * Implementation of the
     * {@link Element#populate(com.obmevan.share.utils.json.parsing.StringMimeType) Element.populate()}:
     * parses the {@code mimeType} fields into this container.
     *
     * @param mimeType string representation of the content to parsed as
     *
     * @return if false the contents of this container are undefined.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Implementation of the
     * {@link Element#populate(com.obmevan.share.utils.json.parsing.StringMimeType) Element.populate()}:
     * parses the {@code mimeType} fields into this container.
     *
     * @param mimeType string representation of the content to parsed as
     *
     * @return if false the contents of this container are undefined.
     */
    // </editor-fold>
    @Override
    public final boolean populate(StringMimeType mimeType) {
        // No format check is made here; the content goes to the parser whatever its type.
        StringMimeType.Parser parser = StringMimeType.Parser.using(mimeType);

        // Parse the inherited values
        _element = Element.Factory.from(new StringMimeType.Builder().from((Map) parser.get("element", null))
                .as(StringMimeType.FORMAT_TYPE.JSON));
        setID(parser.get("id", null));
        setName(parser.get("name", null));
        setTags((List) parser.get("tags", Collections.EMPTY_LIST));
        setLabel(parser.get("label", ""));
        // Missing keys fall back to defaults: enabled becomes false, the label becomes empty and
        // the tags become an empty list.
        isEnabled(parser.get("enabled", false));

        // Parse the specific values
        setSubmitted(parser.get("submitted", false));
        setEditable(parser.get("editable", false));

        // Always reports success. Problems show up as exceptions from the parser or the factory
        // instead.
        return true;
    }
    // </editor-fold>

    /**
     * Is this element submiited as part of the form submission?
     *
     * @return true - submiited
     */
    public boolean isSubmitted() {
        return _isSubmitted;
    }

    /**
     * Sets the is this element submitted as part of the form submission
     *
     * @param isSubmitted true if must be submitted
     */
    public void setSubmitted(boolean isSubmitted) {
        _isSubmitted = isSubmitted;
    }

    /**
     * Is this element visible/editable in Edit MODE forms?
     *
     * @return true - editable.
     */
    public boolean isEditable() {
        return _isEditable;
    }

    /**
     * Sets if this element visible and editable/in Edit MODE forms
     *
     * @param isEditable true - editable/visible.
     */
    public void setEditable(boolean isEditable) {
        _isEditable = isEditable;
    }

    /**
     * Retruns the Element contained in this Container.
     *
     * @return encapsulated value
     */
    public Element getElement() {
        // Throws IllegalStateException when no element is held. Throws NullPointerException if the
        // container was built without an element and setElement was never called.
        return _element.get();
    }

    /**
     * Sets the Element contained in this Container.
     *
     * @param element encapsulated value
     */
    public void setElement(Element element) {
        // Null clears the element (stored as absent), after which getElement() throws.
        _element = Optional.fromNullable(element);
    }

    @Override
    public TYPE getType() {
        // Always ANY, whatever the type of the contained element.
        return TYPE.ANY;
    }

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
}
