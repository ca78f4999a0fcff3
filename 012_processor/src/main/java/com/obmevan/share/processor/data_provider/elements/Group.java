/*
 * Holds an ordered list of elements of any kind and serializes it by nesting each child's own to
 * output under the elements key. populate rebuilds every child through Element.Factory, which
 * works out the concrete element from the stored data. The lookup helpers scan the list in
 * insertion order and take the first match. They report it as an Optional, or in the case of
 * getElement and getElementByTag throw when nothing matches. getType builds the group's type from
 * its children's types.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Group extends Element.Default implements Iterable<Element>
{
    //// CONSTANTS  ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String NAME = Group.class.getName();


    //// STATIC METHODS  //////////////////////////////////////////////////////////////////////////////////////////////
    public static Group of(Element... $elements)
    {
        // add takes varargs, so Group.of() with no arguments gives an empty group.
        return new Group().add($elements);
    }

    //// DATA  ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final List<Element> _elements = new ArrayList<>();


    //// METHODS - Serializable ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final StringMimeType to(String $id)
    {
        // Iterables.transform gives a lazy view, so each child's to runs only when that view is
        // iterated.
        return (new StringMimeType.Builder())
            .set("@class", NAME)
            .set("id", this.getID())
            .set("name", this.getName())
            .set("elements", Iterables.transform(_elements, new Function<Element, StringMimeType>()
            {
                @Override
                public StringMimeType apply(Element $element)
                {
                    return $element.to("");
                }
            }))
            .set("tags", this.getTags())
            .as(StringMimeType.FORMAT_TYPE.JSON);
    }


    @Override
    public final boolean populate(StringMimeType $data)
    {
        super.populate($data);
        // Clearing first makes populate replace the children instead of appending to those already
        // held.
        _elements.clear();

        StringMimeType.Parser parser = StringMimeType.Parser.using($data);

        // A missing elements key gives an empty list, so the group ends up empty.
        List elements = (List) parser.get("elements", Collections.EMPTY_LIST);
        for (Object element : elements)
        {
            // Optional.get throws IllegalStateException when the factory returns nothing, so one
            // unreadable child stops populate with the group already cleared and only partly
            // refilled.
            _elements.add(
                Element.Factory.from(
                    (new StringMimeType.Builder()).from(element).as(StringMimeType.FORMAT_TYPE.JSON)).get()
            );
        }

        return true;
    }



    //// METHODS //////////////////////////////////////////////////////////////////////////////////////////////////////
    public final Group add(Element... $elements)
    {
        _elements.addAll(Arrays.asList($elements));
        return this;
    }

    /**
     * Adds one element like add but returns nothing, so it cannot be chained.
     */
    public final void attach(Element $element)
    {
        _elements.add($element);
    }

    @Override
    public String toString()
    {
        return Arrays.deepToString(_elements.toArray());
    }

    @Override
    public Iterator<Element> iterator()
    {
        // Hands out the list's own iterator, so calling remove on it removes the element from the
        // group.
        return _elements.iterator();
    }

    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.groupOf(ImmutableList.copyOf(Iterables.transform(_elements, new Function<Element, Element.TYPE>()
        {
            @Override
            public Element.TYPE apply(Element $element)
            {
                return $element.getType();
            }
        })));
    }

    /**
     * Compares exact runtime classes, so subclasses do not match: asking for Timestamp.class will
     * not return a Duration. The first match in list order wins.
     */
    public <ELEMENT extends Element> Optional<ELEMENT> getElementOfType(Class<ELEMENT> $class)
    {
        for (Element element : _elements)
        {
            if (element.getClass() == $class)
            {
                return Optional.of((ELEMENT) element);
            }
        }

        return Optional.absent();
    }

    public Optional<Element> findElement(Predicate<Element> $prdct)
    {
        return Iterables.tryFind(_elements, $prdct);
    }

    /**
     * Throws IllegalArgumentException, naming the predicate and the group's contents, when no
     * element matches.
     */
    public Element getElement(Predicate<Element> $prdct)
    {
        final Optional<Element> el = findElement($prdct);

        if (!el.isPresent())
        {
            throw new IllegalArgumentException("Could not get with predicate '" + $prdct + "' within '" + this.toString());
        }

        return el.get();
    }

    /**
     * Returns the first element whose tags contain the given tag, and throws through getElement
     * when none does.
     */
    public Element getElementByTag(final String $tag)
    {
        return getElement(new Predicate<Element>()
        {
            @Override
            public boolean apply(Element $t)
            {
                return $t.getTags().contains($tag);
            }
        });
    }


    /**
     * Compares with $id.equals, so a null id throws NullPointerException, while elements whose own
     * ID is null simply do not match.
     */
    public Optional<Element> findElementByID(final String $id)
    {
        return findElement(new Predicate<Element>()
        {
            @Override
            public boolean apply(Element $element)
            {
                return $id.equals($element.getID());
            }
        });
    }
}
