/*
 * Describes a rectangle whose halves, area and area fractions are computed when its position or
 * size changes, so reads are plain field lookups. The nested PrecalculatedRectangle keeps position
 * and size in an internal java.awt.Rectangle. updatePosition and updateDimensions write to it only
 * when the new pair differs, then refresh just the derived values for that pair. Each derived int
 * is the matching double cast to int, which truncates toward zero.
 */
package com.obmevan.cattura_commons.vos.numbers;

import com.obmevan.cattura_commons.interfaces.IPositionable;
import com.obmevan.cattura_commons.interfaces.ISizeable;
import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

public interface PrecalculatedRectange
	extends IPositionable
		  , ISizeable
		  , Serializable
{
	/**
	 * As updateDimensionCalculations computes them, D2 values are divided by 2, D4 by 4, and M5D4
	 * is the D4 value times 5; each AsInt getter returns the truncated cast of its double.
	 */
	double getWidthD2();
	int getWidthD2AsInt();
	double getHeightD2();
	int getHeightD2AsInt();
	int getWidthXHeight();
	double getWidthXHeightD2();
	int getWidthXHeightD2AsInt();
	double getWidthXHeightD4();
	int getWidthXHeightD4AsInt();
	double getWidthXHeightM5D4();
	int getWidthXHeightM5D4AsInt();
	int getX();
	double getXD2();
	int getXD2AsInt();
	int getY();
	double getYD2();
	int getYD2AsInt();

	public static final class PrecalculatedRectangle
		implements PrecalculatedRectange
	{
		/**
		 * Final and reused for the object's whole life; the -1 defaults below are overwritten by
		 * the constructor.
		 */
		private final Rectangle _rectangle = new Rectangle();

		private double _xD2 = -1;
		private int _xD2AsInt = -1;

		private double _yD2 = -1;
		private int _yD2AsInt = -1;

		private double _widthD2 = -1;
		private int _widthD2AsInt = -1;

		private double _heightD2 = -1;
		private int _heightD2AsInt = -1;

		private int _widthXHeight = -1;

		private double _widthXHeightD2 = -1;
		private int _widthXHeightD2AsInt = -1;

		private double _widthXHeightD4 = -1;
		private int _widthXHeightD4AsInt = -1;

		private double _widthXHeightM5D4 = -1;
		private int _widthXHeightM5D4AsInt = -1;

		public PrecalculatedRectangle(int width, int height) {
			this(0, 0, width, height);
		}

		/**
		 * update may return early without recomputing when the given pair equals the Rectangle's
		 * initial zeros. For example, the two-argument constructor passes position 0,0, so the two
		 * calls after it are needed or the derived values would stay -1.
		 */
		public PrecalculatedRectangle(int x, int y, int width, int height) {
			update(x, y, width, height);
			updatePositionCalculations();
			updateDimensionCalculations();
		}

		/**
		 * Always returns true, even when neither position nor size changed.
		 */
		public final boolean update(int x, int y, int width, int height) {
			updatePosition(x, y);
			updateDimensions(width, height);
			return true;
		}

		/**
		 * Only position-derived values are refreshed here; the size-derived ones stay valid
		 * because size is untouched.
		 */
		public final boolean updatePosition(int x, int y) {
			if (NumericalValidator.isEqual(x, y, _rectangle.x, _rectangle.y)) {
				return false;
			}

			_rectangle.x = x;
			_rectangle.y = y;
			updatePositionCalculations();
			return true;
		}

		public boolean setX(int x) { return updatePosition(x, _rectangle.y); }

		public boolean setY(int y) { return updatePosition(_rectangle.x, y); }

		public final boolean updateDimensions(int width, int height) {
			if (NumericalValidator.isEqual(width, height, _rectangle.width, _rectangle.height)) {
				return false;
			}

			_rectangle.width = width;
			_rectangle.height = height;
			updateDimensionCalculations();
			return true;
		}

		public final boolean setWidth(int width) { return updateDimensions(width, _rectangle.height); }

		public final boolean setHeight(int height) { return updateDimensions(_rectangle.width, height); }

		public final int getX() { return _rectangle.x; }
		public final double getXD2() { return _xD2; }
		public final int getXD2AsInt() { return _xD2AsInt; }

		public final int getY() { return _rectangle.y; }
		public final double getYD2() { return _yD2; }
		public final int getYD2AsInt() { return _yD2AsInt; }


		public final int getWidth() { return _rectangle.width; }
		public final double getWidthD2() { return _widthD2; }
		public final int getWidthD2AsInt() { return _widthD2AsInt; }

		public final int getHeight() { return _rectangle.height; }
		public final double getHeightD2() { return _heightD2; }
		public final int getHeightD2AsInt() { return _heightD2AsInt; }

		public final int getWidthXHeight() { return _widthXHeight; }
		public final double getWidthXHeightD2() { return _widthXHeightD2; }
		public final int getWidthXHeightD2AsInt() { return _widthXHeightD2AsInt; }
		public double getWidthXHeightD4() { return _widthXHeightD4; }
		public int getWidthXHeightD4AsInt() { return _widthXHeightD4AsInt; }
		public double getWidthXHeightM5D4() { return _widthXHeightM5D4; }
		public int getWidthXHeightM5D4AsInt() { return _widthXHeightM5D4AsInt; }

		/**
		 * Returns the internal instance itself. Writing its fields directly skips the
		 * recalculation, so derived values would no longer match.
		 */
		public final Rectangle getRectangle() { return _rectangle; }
		/**
		 * java.awt.Rectangle returns new Point and Dimension copies, unlike getRectangle.
		 */
		public final Point getLocation() { return _rectangle.getLocation(); }
		public final Dimension getDimensions() { return _rectangle.getSize(); }

		/**
		 * Casting truncates toward zero, not down: x = -3 gives -1.5 and an int of -1.
		 */
		private void updatePositionCalculations() {
			_xD2 = _rectangle.getX() / 2d;
			_xD2AsInt = (int) _xD2;
			_yD2 = _rectangle.getY() / 2d;
			_yD2AsInt = (int) _yD2;
		}

		/**
		 * Traced for 5x3: widthD2 2.5 and 2, heightD2 1.5 and 1, area 15, D2 7.5 and 7, D4 3.75
		 * and 3, M5D4 18.75 and 18.
		 */
		private void updateDimensionCalculations() {
			_widthD2 = _rectangle.getWidth() / 2d;
			_widthD2AsInt = (int) _widthD2;
			_heightD2 = _rectangle.getHeight() / 2d;
			_heightD2AsInt = (int) _heightD2;

			// int multiplication, so a product beyond Integer.MAX_VALUE wraps before any of the
			// divisions below see it.
			_widthXHeight = _rectangle.width * _rectangle.height;

			_widthXHeightD2 = _widthXHeight / 2d;
			_widthXHeightD2AsInt = (int) _widthXHeightD2;

			_widthXHeightD4 = _widthXHeight / 4d;
			_widthXHeightD4AsInt = (int) _widthXHeightD4;

			// Built from the unrounded quarter, so 3.75 * 5 = 18.75 gives 18, not 3 * 5 = 15.
			_widthXHeightM5D4 = _widthXHeightD4 * 5;
			_widthXHeightM5D4AsInt = (int) _widthXHeightM5D4;
		}
	}
}
