/*
 * Wraps a video frame size in a DimensionWithBoundary created with this class's fixed limits, and
 * forwards every read and write to it. The setters return the wrapped object's boolean result
 * unchanged, and equality, hashing and text output are built by reflection over the instance
 * fields.
 */
package com.obmevan.cattura_media_commons.vos.video;

import com.obmevan.cattura_commons.vos.geom.DimensionWithBoundary;

import java.awt.Dimension;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Video Dimension
 */
public class BaseVideoDimensionVO implements Serializable {
	public static final String NAME = BaseVideoDimensionVO.class.getSimpleName();
	
	public static final int DEFAULT_WIDTH = 1024;
	public static final int DEFAULT_HEIGHT = 768;
	public static final int MIN_WIDTH = 320;
	public static final int MIN_HEIGHT = 200;
	public static final int MAX_WIDTH = 2560;
	public static final int MAX_HEIGHT = 2048;

	private DimensionWithBoundary _dimension;

	/**
	 * Constructor
	 * 
	 * @param width
	 * @param height
	 */
	public BaseVideoDimensionVO(int width, int height) {
		// Width limits of 320 to 2560 and height limits of 200 to 2048 are set here once, with no
		// default size applied.
		_dimension = new DimensionWithBoundary(width, height, MIN_WIDTH, MIN_HEIGHT, MAX_WIDTH, MAX_HEIGHT);
	}

	//
	// Set
	//
	public final boolean updateDimensions(int width, int height) {
		// The width and height go to the wrapped object together in one call.
		return _dimension.updateDimensions(width, height);
	}

	public final boolean setWidth(int width) {
		return _dimension.setWidth(width);
	}

	public final boolean setHeight(int height) {
		return _dimension.setHeight(height);
	}
	
	//
	// Get
	//
	public final int getWidth() {
		return _dimension.getWidth();
	}
	
	public final int getHeight() {
		return _dimension.getHeight();
	}
	
	public final Dimension getDimensions() {
		return _dimension.getDimensions();
	}

	//
	// Misc.
	//
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		// Reflection skips static fields, so only _dimension counts here and in equals.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(final Object other) {
		return EqualsBuilder.reflectionEquals(this, other);
	}
	
}
