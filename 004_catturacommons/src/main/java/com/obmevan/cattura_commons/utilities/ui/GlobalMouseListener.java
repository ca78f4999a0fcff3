/*
 * Lets a set of AWT components report a press, the pointer's movement until the button goes up,
 * and the release to one Listener, even when the pointer leaves those components. A subclass
 * constructor builds the press handler stored in _mouseClickListener. addClickTarget attaches that
 * handler to components and remembers them, so clear can detach it. On a press, the handler shows
 * a small ownerless window centered on the pointer, calls onPress, and registers an
 * application-wide AWT listener that waits for the end of the drag. Threaded then polls the
 * pointer position and reports each change through dragTo, while the deprecated Tracking reports
 * drags seen by its window.
 */
package com.obmevan.cattura_commons.utilities.ui;

import com.obmevan.cattura_commons.vos.concurrent.Runner;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class GlobalMouseListener {

	public static final Logger LOGGER = Logger.getLogger(GlobalMouseListener.class.getName());

	/**
	 * Components currently holding the press handler; clear walks this set to detach the handler
	 * from each one and then empties it.
	 */
	private final Set<Component> _components = new HashSet<>();

	/**
	 * Left null here and assigned by each subclass constructor; addClickTarget reads it at call
	 * time, so components added after construction get the subclass's press handling.
	 */
	protected MouseAdapter _mouseClickListener;

	public void addClickTarget(Component... $components) {
		addClickTarget(Arrays.asList($components));
	}

	public void addClickTarget(List<Component> $components) {
		for (Component component : $components) {
			component.addMouseListener(_mouseClickListener);
		}
		_components.addAll($components);
	}

	public void clear() {
		for (Component component : _components) {
			component.removeMouseListener(_mouseClickListener);
		}
		_components.clear();
	}

	/**
	 * Reads the pointer position at a fixed rate during a drag, using MouseInfo screen coordinates
	 * instead of drag events.
	 */
	public static final class Threaded extends GlobalMouseListener {

		/**
		 * $mouseMoveRefreshInMs is the poll period: 16 ms gives 1000 / 16 = 62 cycles per second,
		 * 0 or a negative value is treated as 1 ms and gives 1000, and any period above 1000 ms
		 * falls to 1 cycle per second.
		 */
		public Threaded(int $mouseMoveRefreshInMs, Listener $listener) {

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// declarations
			// -----------------------------------------------------------------------------------------------------------------------------------------------

			final int size = 2;
			// Offset that centers the 2-pixel window on the pointer: a pointer at (300, 200) puts
			// the window's corner at (299, 199).
			final int halfSize = 1;

			final Window unclickWindow;

			// Both points are reset on each press; clickPt then stays fixed while prevPt follows
			// every reported position, giving the two kinds of deltas passed to dragTo.
			final Point clickPt;
			final Point prevPt;

			final Runner runner;

			// True from a press until a release, or the first stray move, ends the drag; it is
			// shared by the press handler and the global listener.
			final AtomicBoolean isMouseDown;

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// initialization
			// -----------------------------------------------------------------------------------------------------------------------------------------------

			unclickWindow = new Window(null);
			{
				unclickWindow.setVisible(false);
				unclickWindow.setSize(size, size);
			}

			clickPt = new Point();
			prevPt = new Point();

			// Started on each press and asked to shut down when the drag ends; its cycle moves the
			// window and reports pointer changes.
			runner = new Runner.Atomic("Global Mouse Listener", true);
			{
				runner.register(new Runner.Listener.Throttled(new Runner.Listener.Mixin() {

					@Override
					public void onCycle() {

						Point mousePt;

						mousePt = MouseInfo.getPointerInfo().getLocation();
						unclickWindow.setLocation(mousePt.x - halfSize, mousePt.y - halfSize);

						// this is below window relocation: the unclick window always has to follow the pointer, even when it has not moved since the last cycle
						if (prevPt.equals(mousePt)) {
							return;
						}

						// Deltas are measured from the press and from the last reported point:
						// press at (100, 100), previous (105, 102) and now (110, 104) give clickDx
						// 10, clickDy 4, dx 5, dy 2.
						$listener.dragTo(mousePt, mousePt.x - clickPt.x, mousePt.y - clickPt.y, mousePt.x - prevPt.x, mousePt.y - prevPt.y);

						// Updated only after reporting, so the next cycle's dx and dy are relative
						// to this point.
						prevPt.setLocation(mousePt);
					}
				}, Math.max(1, 1000 / Math.max(1, $mouseMoveRefreshInMs)))); // Throttled takes frames per second, 1 at least
			}

			isMouseDown = new AtomicBoolean(false);

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// event registrations
			// -----------------------------------------------------------------------------------------------------------------------------------------------

			final var defaultToolkit = Toolkit.getDefaultToolkit();

			// Added to the toolkit on each press and removed by itself on the first event that
			// ends the drag.
			final AWTEventListener globalMouseListener = new AWTEventListener() {

				@Override
				public void eventDispatched(final AWTEvent $ev) {

					final int evID = $ev.getID();

					// AWT sends MOUSE_MOVED only while no button is held, so a move seen while
					// still marked down means the release never reached this listener;
					// compareAndSet runs only for moves, and only the first such move clears the
					// flag.
					if (evID == MouseEvent.MOUSE_RELEASED || (evID == MouseEvent.MOUSE_MOVED && isMouseDown.compareAndSet(true, false))) {

						// a mouse release, or the first mouse move while still marked as pressed, ends the drag
						defaultToolkit.removeAWTEventListener(this);

						unclickWindow.setVisible(false);
						// Needed for the MOUSE_RELEASED path, which skips the compareAndSet and
						// would otherwise leave the flag true.
						isMouseDown.set(false);

						// stop polling the pointer position until the next press
						runner.requestShutdown();

						$listener.onRelease();
					}
				}
			};

			_mouseClickListener = new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent $ev) {
					// Screen coordinates, so this point is comparable with the MouseInfo positions
					// used by the polling cycle.
					clickPt.setLocation($ev.getLocationOnScreen());
					// prevPt starts at the press point, so a first poll at the same position
					// reports nothing.
					prevPt.setLocation(clickPt);

					isMouseDown.set(true);

					unclickWindow.setLocation(clickPt.x - halfSize, clickPt.y - halfSize);

					unclickWindow.setBackground(Color.DARK_GRAY);
					unclickWindow.setForeground(Color.DARK_GRAY);
					unclickWindow.setVisible(true);

					// Receives the component that got the press, which is one of the click
					// targets.
					$listener.onPress($ev.getComponent());

					// application-wide listener, so the release is caught outside the registered components as well
					defaultToolkit.addAWTEventListener(globalMouseListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
					runner.requestStartup();
				}
			};
		}
	}

	/**
	 * Follows the pointer with an 8-pixel window and reports movement from drag events delivered
	 * to that window, rather than by polling.
	 */
	@Deprecated
	public static final class Tracking extends GlobalMouseListener {

		public Tracking(Listener $listener) {

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// declarations
			// -----------------------------------------------------------------------------------------------------------------------------------------------

			final int size = 8;
			// Centers the 8-pixel window: a pointer at (300, 200) puts its corner at (296, 196).
			final int halfSize = 4;

			final Window trackingWindow;

			final Point clickPt;
			final Point prevPt;

			final MouseAdapter unclickWindowMouseListener;

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// initialization
			// -----------------------------------------------------------------------------------------------------------------------------------------------

			trackingWindow = new Window(null);
			{
				trackingWindow.setVisible(false);
				trackingWindow.setSize(size, size);
			}

			clickPt = new Point();
			prevPt = new Point();

			// Attached to the window only between a press and its release, so drags on the window
			// are reported only during an active press.
			unclickWindowMouseListener = new MouseAdapter() {

				@Override
				public void mouseDragged(MouseEvent e) {

					Point mousePt;

					mousePt = e.getLocationOnScreen();
					// A repeated position is skipped, so dragTo never gets dx and dy both zero.
					if (prevPt.equals(mousePt)) {
						return;
					}

					trackingWindow.setLocation(mousePt.x - halfSize, mousePt.y - halfSize);
					$listener.dragTo(mousePt, mousePt.x - clickPt.x, mousePt.y - clickPt.y, mousePt.x - prevPt.x, mousePt.y - prevPt.y);

					prevPt.setLocation(mousePt);
				}
			};

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// event registrations
			// -----------------------------------------------------------------------------------------------------------------------------------------------

			final var defaultToolkit = Toolkit.getDefaultToolkit();

			final AWTEventListener globalUnclickListener = new AWTEventListener() {

				@Override
				public void eventDispatched(final AWTEvent $ev) {

					if ($ev.getID() != MouseEvent.MOUSE_RELEASED) {
						return;// only notify unclick on mouseRelease event
					}

					// Removing both listeners here keeps the next press, which adds them again,
					// from leaving two copies attached.
					trackingWindow.removeMouseListener(unclickWindowMouseListener);
					trackingWindow.removeMouseMotionListener(unclickWindowMouseListener);
					trackingWindow.setVisible(false);
					$listener.onRelease();

					// Removed after onRelease, so each press gets exactly one release callback
					// from this listener.
					defaultToolkit.removeAWTEventListener(this);
				}
			};

			_mouseClickListener = new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent $ev) {
					clickPt.setLocation($ev.getLocationOnScreen());
					prevPt.setLocation(clickPt);

					trackingWindow.addMouseListener(unclickWindowMouseListener);
					trackingWindow.addMouseMotionListener(unclickWindowMouseListener);

					trackingWindow.setLocation(clickPt.x - halfSize, clickPt.y - halfSize);
					trackingWindow.setVisible(true);

					$listener.onPress($ev.getComponent());

					// application-wide listener, so the release is caught outside the registered components as well
					defaultToolkit.addAWTEventListener(globalUnclickListener, AWTEvent.MOUSE_EVENT_MASK);
				}
			};
		}
	}

	/**
	 * Callbacks for one press cycle: onPress once, dragTo for each new pointer position, then
	 * onRelease.
	 */
	public static interface Listener {

		/**
		 * Shared instance that ignores every callback.
		 */
		public static final Listener noop = new Adapter() {};

		public void onPress(Component $component);

		public void onRelease();

		/**
		 * $pt is the pointer on screen; $clickDx and $clickDy are measured from the press point,
		 * and $dx and $dy from the last reported point.
		 */
		public void dragTo(Point $pt, int $clickDx, int $clickDy, int $dx, int $dy);

		/**
		 * Empty implementations, so a subclass overrides only the callbacks it needs.
		 */
		public static class Adapter implements Listener {

			@Override
			public void onPress(Component $component) {}

			@Override
			public void onRelease() {}

			@Override
			public void dragTo(Point $pt, int $clickDx, int $clickDy, int $dx, int $dy) {}
		}
	}
}
