package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ForwardingListIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>An implementation of the {@link com.obmevan.share.processor.data_provider.Element Element} interface that
 * wraps other elements into another element.</p>
 */
// <editor-fold defaultstate="collapsed" desc="JavaDoc Text">
/**
 * <p>An implementation of the {@link com.obmevan.share.processor.data_provider.Element Element} interface that
 * wraps other elements into another element.</p>
 */
// </editor-fold>
public class ElementList<E extends Element> extends Form implements Element, List<E> {

    // <editor-fold defaultstate="collapsed" desc="Private Class Members">
    public static final String NAME = ElementList.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    public static final String MODE_EL_ID = "mode";
    public static final String ENABLED_EL_ID = "enabled";
    public static final String LABEL_EL_ID = "label";
    public static final String DEFAULTS_EL_ID = "defaults";
    public static final String VALUES_EL_ID = "values";
    public static final String SELECTED_EL_ID = "selected";

    /**
     * requiresDefault() is true only for SINGLE, and that is what makes to() add index 0 as a
     * default.
     */
    public static enum MODE {

        /**
         * In the {@code SINGLE} mode only one of the elements in the
         * list is selected and has/needs to be a default element. If the
         * list is serialized and no default element exists, the element at
         * index {@code 0} is added as a default.
         */
        SINGLE,
        /**
         * In the {@code MULTI} mode more than one of the elements can be
         * selected. No default ones are explicitly supported.
         */
        MULTI,
        /**
         * In the {@code GROUP} mode more than one of the elements is
         * selected.
         */
        GROUP;

        public final boolean requiresDefault() {
            return this == SINGLE;
        }
    }
    /**
     * Lists start in GROUP mode until setMode replaces it.
     */
    private MODE _mode = MODE.GROUP;
    /**
     * List of indeces of entries chosen/selected by default.
     */
    private final List<Integer> _default = Lists.newArrayList();
    /**
     * Indices into _elements of the selected entries, in the order they were selected; duplicates
     * are kept. Like _default, these are plain ints. Removals and insertions through the List
     * methods or an iterator drop or shift them, so they stay on their entries.
     */
    private final List<Integer> _selected = Lists.newArrayList();
    private final List<E> _elements = Lists.newArrayList();
    private String _id;
    private String _name;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">  
    public ElementList(MODE mode) {
        this();
        setMode(mode);
    }

    public ElementList(String label, MODE mode) {
        this(label);
        setMode(mode);
    }

    public ElementList(String label, MODE mode, E... elements) {
        this(label);
        setMode(mode);
        add(elements);
    }

    public ElementList(String label) {
        this();
        setLabel(label);
    }

    public ElementList() {
        super(NAME);
    }
    // </editor-fold>

    /**
     * Implementation of the {@link Element#to(java.lang.String) to()}
     * interface method. Creates a {@link StringMimeType.FORMAT_TYPE#JSON} string representation of this element that can be
     * reliably marshalled/unmarshalled.
     *
     * @param id id prefix
     *
     * @return string representation of this object
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Implementation of the {@link Element#to(java.lang.String) to()}
     * interface method. Creates a {@link StringMimeType.FORMAT_TYPE#JSON} string representation of this element that can be
     * reliably marshalled/unmarshalled.
     *
     * @param id id prefix
     *
     * @return string representation of this object
     */
    // </editor-fold>
    @Override
    public final StringMimeType to(String id) {

        // Serializing changes this list: in SINGLE mode with no defaults, index 0 is stored as a
        // default and stays after to() returns. This happens even when the list holds no elements.
        if (_default.isEmpty() && _mode.requiresDefault()) {
            addToDefault(0);
        }

        // Both lists render as JSON number arrays; for example, defaults 0 and 2 give "[0, 2]".
        final String defaults = Arrays.toString(_default.toArray());
        final String selected = _selected.toString();

        // Prepare the list of embedded values
        final StringBuilder elements = new StringBuilder("[");
        // Each element's own JSON is inserted unquoted, so the values array holds nested objects.
        // Two elements give "[{...},{...}]" and an empty list gives "[]".
        elements.append(Joiner.on(',').join(Lists.<E, String>transform(_elements, new Function<E, String>() {
            @Override
            public String apply(E input) {
                return input.to("").getContent();
            }
        }))).append("]");

        // Prepare the list of prepended tags
        final StringBuilder tags = new StringBuilder("[");
        // Tags, unlike element content, are written as quoted strings.
        tags.append(Joiner.on(',').join(Lists.transform(getTags(), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return quotedStr(input);
            }
        }))).append("]");

        // Key names here must match the ones populate() reads back. Defaults, selected and enabled
        // are written unquoted as numbers and booleans. The "@class" value is getClassType(),
        // which is NAME unless setClassType changed it.
        final String content = Element.Builder.getID(id) + "{"
                // Add the class type
                + quotedStr("@class")
                + ":" + quotedStr(getClassType())
                // Add the tags
                + ", " + quotedStr("tags") + ":" + tags.toString()
                // Add the fields
                + ", " + quotedStr("id")
                + ":" + quotedStr(getID())
                + ", " + quotedStr("name")
                + ":" + quotedStr(getName())
                + ", " + quotedStr(MODE_EL_ID)
                + ":" + quotedStr(getMode().toString()) + ""
                + "," + quotedStr(ENABLED_EL_ID)
                + ":" + isEnabled() + ""
                + "," + quotedStr(LABEL_EL_ID)
                + ":" + quotedStr(getLabel()) + ""
                + ", " + quotedStr(DEFAULTS_EL_ID)
                + ":" + defaults.toString() + ""
                + ", " + quotedStr(SELECTED_EL_ID)
                + ":" + selected.toString() + ""
                + ", " + quotedStr(VALUES_EL_ID)
                + ":" + elements.toString()
                + "}";


        return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, content);
    }

    /**
     * Implementation of the
     * {@link Element#populate(StringMimeType) populate()} interface method.
     * Parses the fields defined in the {@code mimeType} parameter and configures
     * the current element to match them.
     *
     * @param mimeType content containing the field values
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Implementation of the
     * {@link Element#populate(StringMimeType) populate()} interface method.
     * Parses the fields defined in the {@code mimeType} parameter and configures
     * the current element to match them.
     *
     * @param mimeType content containing the field values
     */
    // </editor-fold>
    @Override
    public final boolean populate(StringMimeType mimeType) {
        // Only JSON is accepted. Any other format is logged and rejected with false, and the list
        // is left untouched.
        if (mimeType.getType() == StringMimeType.FORMAT_TYPE.JSON) {
            try {
                StringMimeType.Parser parser = StringMimeType.Parser.using(mimeType);

                // Parse the inherited values
                setID(parser.get("id", null));
                setName(parser.get("name", null));
                isEnabled(parser.get("enabled", false));
                setLabel(parser.get("label", ""));
                setTags((List) parser.get("tags", Collections.EMPTY_LIST));
                setMode(MODE.valueOf(parser.get(MODE_EL_ID, getMode().name())));

                // Parse the specific values
                List<Integer> defaults = (List<Integer>) parser.get("defaults", Collections.EMPTY_LIST);
                List<Integer> selected = (List<Integer>) parser.get("selected", Collections.EMPTY_LIST);
                List<Object> values = (List<Object>) parser.get("values", Collections.EMPTY_LIST);

                // Set the parsed values
                for (Integer defaultIndex : defaults) {
                    addToDefault(defaultIndex);
                }
                _selected.clear();
                _selected.addAll(selected);

                // Now parse the elements to the proper type in the recursive call
                for (Object value : values) {
                    StringMimeType stringVO;
                    // A value may arrive as JSON text or as an already-parsed structure. The
                    // structure is serialized back so the factory always receives JSON.
                    if (value instanceof String) {
                        stringVO = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, (String) value);
                    } else {
                        stringVO = new StringMimeType.Builder().from(value).as(StringMimeType.FORMAT_TYPE.JSON);
                    }

                    Optional<Element> opElement = Element.Factory.from(stringVO);
                    // get() throws IllegalStateException when the factory yields absent. The catch
                    // below turns that into false, but the fields and elements set so far remain.
                    E element = (E) opElement.get();
                    this.add(element);
                }


                return true;
            } catch (Exception ex) {
                // Any exception during parsing ends up here: the list stays partially populated
                // and false is returned.
                LOGGER.log(Level.WARNING, "populate failed: {0}", ex);
                return false;
            }
        }

        LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", mimeType.getType());

        return false;
    }

    /**
     * Clears all selections. Defaults are not affected.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Clears all selections. Defaults are not affected.
     */
    // </editor-fold>
    public final void clearSelection() {
        // Defaults are left in place.
        _selected.clear();
    }

    /**
     * Clears all contents of the list, and all associated metadata are cleared.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Clears all contents of the list, and all associated metadata are cleared.
     */
    // </editor-fold>
    @Override
    public final void clear() {
        // Defaults and selection are indices into _elements, so they are cleared along with it.
        // Otherwise they would refer to entries that no longer exist.
        clearDefaults();
        clearSelection();
        _elements.clear();
    }

    /**
     * Clears all default selections.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Clears all default selections.
     */
    // </editor-fold>
    public final void clearDefaults() {
        _default.clear();
    }

    // <editor-fold defaultstate="collapsed" desc="HELPERS">
    @Override
    public Iterator<E> iterator() {
        // The iterator supports remove(), which adjusts selection and default indices.
        return listIterator();
    }

    /**
     * Moves the selection and default indices at or after an insertion point up by the number of
     * entries inserted there, as those entries move.
     */
    private void shiftIndices(int inserted, int count) {
        for (List<Integer> indices : Arrays.asList(_selected, _default)) {
            for (ListIterator<Integer> it = indices.listIterator(); it.hasNext();) {
                final int index = it.next();
                if (index >= inserted) {
                    it.set(index + count);
                }
            }
        }
    }

    /**
     * Drops a removed entry's index from the selection and default indices and moves the indices
     * after it down one, as the entries after it move.
     */
    private void dropIndex(int removed) {
        for (List<Integer> indices : Arrays.asList(_selected, _default)) {
            for (ListIterator<Integer> it = indices.listIterator(); it.hasNext();) {
                final int index = it.next();
                if (index == removed) {
                    it.remove();
                } else if (index > removed) {
                    it.set(index - 1);
                }
            }
        }
    }

    /**
     * Helper method: used to quote strings(names/values) during the
     * serialization.
     *
     * @param s input string
     *
     * @return quoted string
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Helper method: used to quote strings(names/values) during the
     * serialization.
     *
     * @param s input string
     *
     * @return quoted string
     */
    // </editor-fold>
    private String quotedStr(String s) {
        // Escape backslashes and quotes so the value stays a single JSON string
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="MODE/VALUES">
    /**
     * Return the {@code MODE} for this element.
     *
     * @return the active mode.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Return the {@code MODE} for this element.
     *
     * @return the active mode.
     */
    // </editor-fold>
    public final MODE getMode() {
        return _mode;
    }

    /**
     * Sets the mode in which this entry will be. In {@code SINGLE} mode only
     * one of the elements is selected. For the {@code MULTI} MODE value
     * multiple elements can selected; an invalid mode falls back to
     * {@code SINGLE}.
     *
     * @param mode the selection mode.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Sets the mode in which this entry will be. In {@code SINGLE} mode only
     * one of the elements is selected. For the {@code MULTI} MODE value
     * multiple elements can selected; an invalid mode falls back to
     * {@code SINGLE}.
     *
     * @param mode the selection mode.
     */
    // </editor-fold>
    public final void setMode(MODE mode) {
        // Whatever Validate.isValid rejects falls back to SINGLE, which then gets a default added
        // when serialized.
        _mode = Validate.isValid(mode) ? mode : MODE.SINGLE;
    }

    /**
     * Gets an immutable copy of all values defined.
     *
     * @return list of values contained.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Gets an immutable copy of all values defined.
     *
     * @return list of values contained.
     */
    // </editor-fold>
    public ImmutableList<E> getValues() {
        // This is a snapshot: later changes to the list do not show in it. ImmutableList rejects
        // null entries with a NullPointerException.
        return ImmutableList.copyOf(_elements);
    }

    /**
     * Adds a new value to the list of possible alternatives.
     *
     * @param elements the values to be added
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Adds a new value to the list of possible alternatives.
     *
     * @param elements the values to be added
     */
    // </editor-fold>
    public final void add(E... elements) {
        // The array is wrapped as a list before being appended.
        add(Arrays.asList(elements));
    }

    /**
     * Adds a list of values.
     *
     * @param elements list of values
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Adds a list of values.
     *
     * @param elements list of values
     */
    // </editor-fold>
    public final void add(List<E> elements) {
        // No check is made for duplicates or nulls, and defaults and selection indices are not
        // touched.
        _elements.addAll(elements);
    }

    /**
     * Adds ONE element to the list of values.
     *
     * @param element the item to be added.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Adds ONE element to the list of values.
     *
     * @param element the item to be added.
     */
    // </editor-fold>
    public final void attach(E element) {
        _elements.add(element);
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

    /**
     * Retrieves the embedded element with the ID specified. Only the direct
     * elements of this list are searched.
     *
     * @param uniqueID ID of the element to retrieve.
     *
     * @return the element if found, otherwise absent.
     *
     * @see Element#getID()
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Retrieves the embedded element with the ID specified. Only the direct
     * elements of this list are searched.
     *
     * @param uniqueID ID of the element to retrieve.
     *
     * @return the element if found, otherwise absent.
     *
     * @see Element#getID()
     */
    // </editor-fold>
    public Optional<E> getElement(String uniqueID) {
        for (E e : _elements) {
            // The null check skips elements without an ID, so a null uniqueID never matches
            // anything. When IDs repeat, the first match wins.
            if (e.getID() != null && e.getID().equals(uniqueID)) {
                return Optional.of(e);
            }
        }

        return Optional.<E>absent();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ELEMENTs/INDECES">
    /**
     * Allocates selection for the index specified. This parameter value MUST be
     * given in the form of index values between 0 and size() - 1.
     *
     * @param indices list of indeces
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Allocates selection for the index specified. This parameter value MUST be
     * given in the form of index values between 0 and size() - 1.
     *
     * @param indices list of indeces
     */
    // </editor-fold>
    public void selectIndices(int... indices) {
        for (int i : indices) {
            // The valid range is 0 to size()-1. Indices before an out-of-range one are already
            // added when the exception is thrown. Repeated indices are added again.
            if (i < 0 || i > _elements.size() - 1) {
                throw new IndexOutOfBoundsException(String.valueOf(i));
            }
            _selected.add(i);
        }
    }

    /**
     * Selects the elements specified in the list. All elementthat do not belong
     * to this list are simply ignored.
     *
     * @param elements list of selections.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Selects the elements specified in the list. All elementthat do not belong
     * to this list are simply ignored.
     *
     * @param elements list of selections.
     */
    // </editor-fold>
    public void selectElements(Element... elements) {
        for (Element e : elements) {
            // indexOf returns the first equal entry, so equal elements at several positions always
            // select the lowest index.
            if (_elements.contains(e)) {
                _selected.add(_elements.indexOf(e));
            }
        }
    }

    /**
     * Returns the selected indices.
     *
     * @return a copy of the list of selected indices.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the selected indices.
     *
     * @return a copy of the list of selected indices.
     */
    // </editor-fold>
    public final List<Integer> getSelectedIndices() {
        return ImmutableList.copyOf(_selected);
    }

    /**
     * Returns the entries in the list specified by the selected indeces.
     *
     * @return a list of selected elements.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the entries in the list specified by the selected indeces.
     *
     * @return a list of selected elements.
     */
    // </editor-fold>
    public final List<E> getSelectedElements() {
        ImmutableList.Builder<E> elements = ImmutableList.builder();
        // Every stored index must still be in range; a stale index makes get() throw
        // IndexOutOfBoundsException.
        for (int i : _selected) {
            elements.add(_elements.get(i));
        }

        return elements.build();
    }

    /**
     * Returns the first selected element.
     *
     * @return the selected element optional.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the first selected element.
     *
     * @return the selected element optional.
     */
    // </editor-fold>
    public final Optional<E> getSelectedElement() {
        if (!_selected.isEmpty() && !_elements.isEmpty()) {
            // Returns the element for the earliest recorded selection, not the one with the lowest
            // index.
            return Optional.of(_elements.get(_selected.get(0)));
        } else {
            return Optional.<E>absent();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DEFAULTs">
    /**
     * Returns the default indices for this list.
     *
     * @return copy of the list of default indices.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the default indices for this list.
     *
     * @return copy of the list of default indices.
     */
    // </editor-fold>
    public final List<Integer> getDefaultIndeces() {
        return ImmutableList.copyOf(_default);
    }

    /**
     * Returns the default elements for this list.
     *
     * @return list of the elements at the default indices.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the default elements for this list.
     *
     * @return list of the elements at the default indices.
     */
    // </editor-fold>
    public final List<E> getDefaultElements() {
        ImmutableList.Builder<E> elements = ImmutableList.builder();
        // Same rule as getSelectedElements: a default index out of range throws
        // IndexOutOfBoundsException.
        for (int i : _default) {
            elements.add(_elements.get(i));
        }

        return elements.build();
    }

    /**
     * Returns the first default element of this list.
     *
     * @return default element optional.
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Returns the first default element of this list.
     *
     * @return default element optional.
     */
    // </editor-fold>
    public final Optional<E> getDefaultElement() {
        if (!_default.isEmpty() && !_elements.isEmpty()) {
            return Optional.of(_elements.get(_default.get(0)));
        } else {
            return Optional.<E>absent();
        }
    }

    /**
     * Adds the element with index {@code index} to the list of default
     * elemnts. Indices that are already defaults are ignored.
     *
     * @param index the default index
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Adds the element with index {@code index} to the list of default
     * elemnts. Indices that are already defaults are ignored.
     *
     * @param index the default index
     */
    // </editor-fold>
    public final void addToDefault(int index) {
        // Each index is kept only once. The index is not range-checked, so defaults can be stored
        // for positions that hold no element yet.
        if (_default.contains(index)) {
            return;
        }
        _default.add(index);
    }

    /**
     * Adds the elements specified to the list of default elements. Element that
     * are not in this list are ignored.
     *
     * @param elements the default elements
     */
    // <editor-fold defaultstate="collapsed" desc="JavaDoc">
    /**
     * Adds the elements specified to the list of default elements. Element that
     * are not in this list are ignored.
     *
     * @param elements the default elements
     */
    // </editor-fold>
    public final void addToDefault(Element... elements) {
        for (Element e : elements) {
            if (_elements.contains(e)) {
                // Uses the first matching position, as selectElements does.
                _default.add(_elements.indexOf(e));
            }
        }
    }
    // </editor-fold>

    @Override
    public final TYPE getType() {
        // Collects each element's TYPE in list order and lets TYPE.listOf build the combined type.
        ImmutableList.Builder<TYPE> types = ImmutableList.builder();
        for (E e : _elements) {
            types.add(e.getType());
        }

        return TYPE.listOf(types.build());
    }

    // <editor-fold defaultstate="collapsed" desc="Implement: List">
    @Override
    public E get(int i) {
        return _elements.get(i);
    }

    @Override
    public int size() {
        return _elements.size();
    }

    @Override
    public boolean isEmpty() {
        return _elements.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return _elements.contains(o);
    }

    @Override
    public Object[] toArray() {
        return _elements.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return _elements.toArray(array);
    }

    @Override
    public boolean add(E e) {
        // The List methods from here on change _elements; removals and insertions drop or shift
        // selections and defaults with it.
        return _elements.add(e);
    }

    @Override
    public boolean remove(Object o) {
        final int i = _elements.indexOf(o);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return _elements.containsAll(collection);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return _elements.addAll(collection);
    }

    @Override
    public boolean addAll(int i, Collection<? extends E> collection) {
        final boolean changed = _elements.addAll(i, collection);
        shiftIndices(i, collection.size());
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return removeIf(collection::contains);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return removeIf(e -> !collection.contains(e));
    }

    @Override
    public E set(int i, E e) {
        return _elements.set(i, e);
    }

    @Override
    public void add(int i, E e) {
        _elements.add(i, e);
        shiftIndices(i, 1);
    }

    @Override
    public E remove(int i) {
        final E removed = _elements.remove(i);
        dropIndex(i);
        return removed;
    }

    @Override
    public int indexOf(Object o) {
        return _elements.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return _elements.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int i) {
        // remove() and add() adjust selection and default indices as remove(int) and add(int, E)
        // do.
        final ListIterator<E> iterator = _elements.listIterator(i);
        return new ForwardingListIterator<E>() {
            private int _lastIndex = -1;

            @Override
            protected ListIterator<E> delegate() {
                return iterator;
            }

            @Override
            public E next() {
                _lastIndex = iterator.nextIndex();
                return iterator.next();
            }

            @Override
            public E previous() {
                _lastIndex = iterator.previousIndex();
                return iterator.previous();
            }

            @Override
            public void remove() {
                iterator.remove();
                dropIndex(_lastIndex);
            }

            @Override
            public void add(E e) {
                final int inserted = iterator.nextIndex();
                iterator.add(e);
                shiftIndices(inserted, 1);
            }
        };
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // Returns a view backed by the internal list, so changes made through it alter this list.
        return _elements.subList(fromIndex, toIndex);
    }
    // </editor-fold>
}
