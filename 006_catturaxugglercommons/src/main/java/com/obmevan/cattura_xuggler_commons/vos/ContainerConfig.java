/*
 * Holds a Xuggler container together with its type and format as one mutable record. The
 * constructor and updateContainerProperties replace all three references at once, clear nulls
 * them, and isValid reports whether all three are set. Nothing here opens or closes the container.
 */
package com.obmevan.cattura_xuggler_commons.vos;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class ContainerConfig {

    private IContainer _container;

    private IContainer.Type _containerType;

    private IContainerFormat _containerFormat;

    public ContainerConfig(IContainer container, IContainer.Type containerType, IContainerFormat containerFormat) {
        updateContainerProperties(container, containerType, containerFormat);
    }

    /**
     * Only drops the references; the container is not closed here.
     */
    public void clear() {
        _container = null;
        _containerType = null;
        _containerFormat = null;
    }

    public IContainer getContainer() {
        return _container;
    }

    public IContainer.Type getContainerType() {
        return _containerType;
    }

    public IContainerFormat getContainerFormat() {
        return _containerFormat;
    }

    public void updateContainerProperties(
            final IContainer container,
            final IContainer.Type containerType,
            final IContainerFormat containerFormat
    ) {
        _container = container;
        _containerType = containerType;
        _containerFormat = containerFormat;
    }

    public boolean isValid() {
        return _container != null && _containerType != null && _containerFormat != null;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(final Object other) {
        // Fields are compared through the Xuggler objects' own equals, so equality follows
        // whatever those types define.
        return EqualsBuilder.reflectionEquals(this, other);
    }
}
