/*
 * Holds a width and height that are kept inside optional minimum and maximum boundaries.
 * Boundaries are stored first, and every size change (constructors, setWidth, setHeight) funnels
 * into the two-argument updateDimensions. That method passes the requested pair through whichever
 * NumericalValidator bound helpers match the active boundaries. The size and boundary setters
 * return false and write nothing when NumericalValidator.isEqual finds the new pair equal to the
 * stored one.
 */
package com.obmevan.cattura_commons.vos.geom;

import com.obmevan.cattura_commons.interfaces.ISizeBoundable;
import com.obmevan.cattura_commons.interfaces.ISizeable;
import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;

import java.awt.Dimension;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DimensionWithBoundary implements Serializable, ISizeable, ISizeBoundable {
	/**
	 * -1 only marks a value not yet set; the two flags below, not these numbers, decide whether a
	 * boundary is applied.
	 */
	private int _width = -1;
	private int _height = -1;
	private int _minBoundaryWidth = -1;
	private int _minBoundaryHeight = -1;
	private int _maxBoundaryWidth = -1;
	private int _maxBoundaryHeight = -1;
	/**
	 * Set only by the boundary setters, which need both width and height of a boundary to pass
	 * NumericalValidator.isPositive.
	 */
	private boolean _hasMinBoundary = false;
	private boolean _hasMaxBoundary = false;

	public DimensionWithBoundary(int width, int height) {
		updateDimensions(width, height, -1, -1, -1, -1);
	}

	public DimensionWithBoundary(int width, int height, int minBoundaryWidth, int minBoundaryHeight, int maxBoundaryWidth, int maxBoundaryHeight) {
		updateDimensions(width, height, minBoundaryWidth, minBoundaryHeight, maxBoundaryWidth, maxBoundaryHeight);
	}

	/**
	 * Boundaries go in before the size so the new width and height are checked against the new
	 * limits; the reverse order would check them against the old ones. Returns true whatever the
	 * inner calls report.
	 */
	public final boolean updateDimensions(int width, int height, int minBoundaryWidth, int minBoundaryHeight, int maxBoundaryWidth, int maxBoundaryHeight) {
		updateBoundaryDimensions(minBoundaryWidth, minBoundaryHeight, maxBoundaryWidth, maxBoundaryHeight);
		updateDimensions(width, height);
		return true;
	}

	@Override
	public final boolean updateDimensions(int width, int height) {
		// Chooses one helper per state: both boundaries use returnWithinRange, only a minimum uses
		// returnWithinLowerBound, only a maximum uses returnWithinUpperBound, and with neither the
		// values are stored as given. For example, with only a 10x10 minimum, a request of 5x20
		// goes through returnWithinLowerBound for each axis.
		if (_hasMinBoundary && _hasMaxBoundary) {
			width = NumericalValidator.returnWithinRange(width, _minBoundaryWidth, _maxBoundaryWidth);
			height = NumericalValidator.returnWithinRange(height, _minBoundaryHeight, _maxBoundaryHeight);
		} else if (_hasMinBoundary) {
			width = NumericalValidator.returnWithinLowerBound(width, _minBoundaryWidth);
			height = NumericalValidator.returnWithinLowerBound(height, _minBoundaryHeight);
		} else if (_hasMaxBoundary) {
			width = NumericalValidator.returnWithinUpperBound(width, _maxBoundaryWidth);
			height = NumericalValidator.returnWithinUpperBound(height, _maxBoundaryHeight);
		}

		if (NumericalValidator.isEqual(width, height, _width, _height)) {
			return false;
		}

		_width = width;
		_height = height;
		return true;
	}

	@Override
	public final boolean setWidth(int width) {
		return updateDimensions(width, _height);
	}

	@Override
	public final boolean setHeight(int height) {
		return updateDimensions(_width, height);
	}

	@Override
	public final boolean updateBoundaryDimensions(int minBoundaryWidth, int minBoundaryHeight, int maxBoundaryWidth, int maxBoundaryHeight) {
		updateMinBoundaryDimensions(minBoundaryWidth, minBoundaryHeight);
		updateMaxBoundaryDimensions(maxBoundaryWidth, maxBoundaryHeight);
		return true;
	}

	/**
	 * Width and height are replaced together or not at all; the pair is rejected unless
	 * NumericalValidator.isPositive accepts it.
	 */
	public final boolean updateMinBoundaryDimensions(int minBoundaryWidth, int minBoundaryHeight) {
		if (!NumericalValidator.isPositive(minBoundaryWidth, minBoundaryHeight)
		|| NumericalValidator.isEqual(minBoundaryWidth, minBoundaryHeight, _minBoundaryWidth, _minBoundaryHeight)) {
			return false;
		}

		_minBoundaryWidth = minBoundaryWidth;
		_minBoundaryHeight = minBoundaryHeight;
		_hasMinBoundary = NumericalValidator.isPositive(_minBoundaryWidth, _minBoundaryHeight);
		return true;
	}

	public final boolean updateMaxBoundaryDimensions(int maxBoundaryWidth, int maxBoundaryHeight) {
		if (!NumericalValidator.isPositive(maxBoundaryWidth, maxBoundaryHeight)
		|| NumericalValidator.isEqual(maxBoundaryWidth, maxBoundaryHeight, _maxBoundaryWidth, _maxBoundaryHeight)) {
			return false;
		}

		_maxBoundaryWidth = maxBoundaryWidth;
		_maxBoundaryHeight = maxBoundaryHeight;
		_hasMaxBoundary = NumericalValidator.isPositive(_maxBoundaryWidth, _maxBoundaryHeight);
		return true;
	}

	@Override
	public final int getWidth() { return _width; }
	@Override
	public final int getHeight() { return _height; }

	@Override
	public final int getMinBoundaryWidth() { return _minBoundaryWidth; }
	@Override
	public final int getMinBoundaryHeight() { return _minBoundaryHeight; }
	@Override
	public final int getMaxBoundaryWidth() { return _maxBoundaryWidth; }
	@Override
	public final int getMaxBoundaryHeight() { return _maxBoundaryHeight; }

	/**
	 * Builds a new Dimension on each call, so changing the returned object does not change this
	 * one.
	 */
	@Override
	public final Dimension getDimensions() { return new Dimension(_width, _height); }

	public String toString() { return ToStringBuilder.reflectionToString(this); }

	/**
	 * Reflection reads every instance field, including boundaries and flags, which keeps hashCode
	 * consistent with equals.
	 */
	public int hashCode() { return HashCodeBuilder.reflectionHashCode(this); }

	/**
	 * Two objects with the same size but different boundaries compare unequal, because all fields
	 * take part.
	 */
	public boolean equals(Object other) { return EqualsBuilder.reflectionEquals(this, other); }
}
