package com.obmevan.cattura_media_commons.utilities.video;

import com.obmevan.share.utils.os.OSSystemState;
import com.google.common.base.Optional;

import java.awt.AWTError;
import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exposes useful desktop attributes like the Robot back to the user.
 */
public class DesktopToolkit
{
    /**
     * The logger used by this class.
     */
    private final static Logger LOGGER = Logger.getLogger(DesktopToolkit.class.getName());
    /**
     * Discovery reads this during class initialization, before any outside assignment to it can
     * take effect.
     */
    public static boolean IS_DEBUG = false;
    private static Toolkit _defaultToolkit;
    private static boolean _toolkitFailedToBeFound = false;
    private static int _screenPixelSize;
    /**
     * Stays absent when the toolkit is missing or Robot construction throws; callers must check
     * isPresent().
     */
    private static Optional<Robot> _robot = Optional.absent();
    private static final Rectangle _screenRect = new Rectangle();
    private static Dimension _screenSize;
    private static int _screenW, _screenH, _totalScreenW;
    private static boolean _isEachScreenEqualSize = true;
    private static final List<Device> _orderedMonitors = new ArrayList<>();
    private static final java.awt.Rectangle _allMonitorsBoundaryWithinInsets = new java.awt.Rectangle();
    private static final java.awt.Rectangle _allMonitorsBoundary = new java.awt.Rectangle();
    private static boolean _isHeadless = false;
    

    /**
     * Returns the live shared rectangle; changing it changes what isCapturable and union compare
     * against.
     */
    public static Rectangle getScreenRectangle()
    {
        return _screenRect;
    }

    public static Dimension getScreenDimension()
    {
        // Is (-1, -1) when no toolkit was found or the environment is headless.
        return _screenSize;
    }

    /**
     * Gets the total width of all screens.
     *
     * @return the total width of all screens.
     */
    public static int getTotalScreenWidth()
    {
        return _totalScreenW;
    }

    /**
     * Gets the width of this screen.
     *
     * @return this screen's width.
     */
    public static int getScreenWidth()
    {
        return _screenW;
    }

    /**
     * Gets the height of this screen.
     *
     * @return this screen's height.
     */
    public static int getScreenHeight()
    {
        return _screenH;
    }

    /**
     * Gets the size of this screen in pixels (width * height).
     *
     * @return the area of this screen.
     */
    public static int getScreenPixelSize()
    {
        return _screenPixelSize;
    }

    public static Optional<Robot> getRobot()
    {
        return _robot;
    }

    public static boolean isEachScreenEqualSize()
    {
        return _isEachScreenEqualSize;
    }

    public static boolean isHeadless()
    {
        return _isHeadless;
    }

    public static List<Device> orderedMonitors()
    {
        return _orderedMonitors;
    }

    public static Rectangle allMonitorsBoundary()
    {
        return _allMonitorsBoundary;
    }

    public static Rectangle allMonitorsBoundaryWithinInsets()
    {
        return _allMonitorsBoundaryWithinInsets;
    }

    /**
     * Looks up the default toolkit once and, if it is available, creates the Robot.
     */
    private static void detectDefaultToolkit()
    {
        // The body runs at most once: either the toolkit is cached or its absence is remembered.
        if (_defaultToolkit == null && !_toolkitFailedToBeFound)
        {
            try
            {
                _defaultToolkit = Toolkit.getDefaultToolkit();
            }
            catch (AWTError $error)
            {
                LOGGER.log(Level.WARNING, "Desktop toolkit couldn't be found: {0}", $error.getLocalizedMessage());
            }
            // A Robot is tried only when a toolkit exists; if that fails, _robot stays absent but
            // the toolkit is not marked as failed.
            _toolkitFailedToBeFound = (_defaultToolkit == null);
            if (!_toolkitFailedToBeFound)
            {
                try
                {
                    _robot = Optional.of(new Robot());
                }
                catch (AWTException ex)
                {
                    LOGGER.log(Level.SEVERE, "Could not create Robot: {0}", ex.getLocalizedMessage());
                }
            }
        }
    }

    private static void discoverGraphicsEnvironment()
    {
        // get default graphics environment
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();

        List<GraphicsDevice> sortedDevices = Arrays.asList(gEnv.getScreenDevices());
        // With no screens, _screenW and _totalScreenW stay 0 and the device list stays empty.
        if (sortedDevices.isEmpty())
        {
            return;
        }

        // sort devices by getting their bounds.
        Comparator<GraphicsDevice> boundsComparator = new Comparator<GraphicsDevice>()
        {

            @Override
            public int compare(GraphicsDevice $l, GraphicsDevice $r)
            {
                // Orders screens left to right, then top to bottom: a screen at x = 0 sorts before
                // one at x = 1920 because 0 - 1920 is negative.
                Rectangle leftBounds = $l.getDefaultConfiguration().getBounds();
                Rectangle rightBounds = $r.getDefaultConfiguration().getBounds();
                int dx = leftBounds.x - rightBounds.x;
                if (dx != 0)
                {
                    return dx;
                }
                return leftBounds.y - rightBounds.y;
            }

        };
        Collections.sort(sortedDevices, boundsComparator);

        // Always true here since the empty case returned above; later only widths are compared,
        // never heights.
        _isEachScreenEqualSize = sortedDevices.size() > 0;
        GraphicsDevice defaultDevice = gEnv.getDefaultScreenDevice();
        int firstW = -1;//used to check if each screen is equal size,  first at [0]

        for (GraphicsDevice gDevice : sortedDevices)
        {
            // Non-raster devices are skipped entirely, so they affect neither the width check nor
            // any boundary.
            if (gDevice.getType() != GraphicsDevice.TYPE_RASTER_SCREEN)
            {
                continue;
            }

            GraphicsConfiguration gConfig = gDevice.getDefaultConfiguration();
            Rectangle bounds = gConfig.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gConfig);
            // Shrinks the bounds by the insets: bounds (0, 0, 1920, 1080) with a 40-pixel bottom
            // inset give (0, 0, 1920, 1040).
            Rectangle boundsWInsets = new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                                                    (bounds.width - insets.left) - insets.right,
                                                    (bounds.height - insets.top) - insets.bottom);

            if (IS_DEBUG)
            {
                System.err.printf("device%s bounds %s\n", gDevice.getIDstring(), bounds);
                System.err.printf("\tinsets %s\n", insets);
                System.err.printf("\tbounds w insets %s\n", boundsWInsets);
            }

            // The default screen sets _screenW; the first raster screen after sorting, the
            // leftmost, sets the width the others are compared to.
            if (gDevice.equals(defaultDevice))
            {
                _screenW = bounds.width;
            }
            if (firstW < 0)
            {
                firstW = bounds.width;
            }
            else
            {
                _isEachScreenEqualSize = (_isEachScreenEqualSize && firstW == bounds.width);
            }

            // The list and boundaries only accumulate; this runs once, from the static
            // initializer, so no device is added twice.
            Device device = new Device(gDevice.getIDstring(), bounds, boundsWInsets);

            // add device to ordered lists
            _orderedMonitors.add(device);

            // add this device's bounds to bounding rect
            _allMonitorsBoundary.add(bounds);

            // Seeding from the first rectangle keeps the empty starting rectangle at (0, 0) out of
            // the union.
            if (_allMonitorsBoundaryWithinInsets.isEmpty())
            {   // first rectangle
                _allMonitorsBoundaryWithinInsets.setBounds(boundsWInsets);
            }
            else
            {   // add this device's bounds to bounding rect
                _allMonitorsBoundaryWithinInsets.add(boundsWInsets);
            }
        }

        if (IS_DEBUG)
        {
            System.err.printf("contig largest rect: %s\n", _allMonitorsBoundary);
            System.err.printf("contig largest rect w/ insets: %s\n", _allMonitorsBoundaryWithinInsets);
        }

        // Width of the union, gaps included: two 1920-wide screens at x = 0 and x = 1920 give
        // 3840.
        _totalScreenW = _allMonitorsBoundary.width;
    }

    private static void determineScreenDimension()
    {
        try
        {
            // A HeadlessException from getScreenSize or from discovery skips the rest of this
            // block.
            _screenSize = _toolkitFailedToBeFound ? new Dimension(-1, -1) : _defaultToolkit.getScreenSize();
            discoverGraphicsEnvironment();
        }
        catch (HeadlessException $exception)
        {
            _isHeadless = true;
            LOGGER.log(Level.INFO, "Could not obtain screen dimensions because we are running in a headless environment");
            _screenSize = new Dimension(-1, -1);
        }

        // Height comes from the toolkit's screen size and width from the default screen, so both
        // describe the same screen.
        _screenH = _screenSize.height;
        // Headless example: width stays 0 and height is -1, so the rectangle is 0 by -1 and the
        // pixel size is 0.
        _screenRect.setSize(_screenW, _screenH);
        _screenPixelSize = (_screenW * _screenH);
    }

    /**
     * Must follow the field declarations, since static initialization runs in text order and the
     * _robot initializer would otherwise reset the detected Robot to absent. Detection must
     * precede the dimension lookup, which reads the toolkit and its failure flag.
     */
    static
    {
        detectDefaultToolkit();
        determineScreenDimension();
    }

    /**
     * Indicates whether or not the supplied rectangle can be captured by meaning that the supplied screen rectangle
     * falls within the confines of the Desktop Toolkit's dimensions, and if it does so, by extension this generally
     * means that a captured picture will be valid.
     *
     * @param $rect The rectangle to check if it falls inside of the Desktop Toolkit's dimensions,
     * @return True if the supplied rectangle is within the Desktop Toolkit's dimensions; otherwise, false.
     */
    public static boolean isCapturable(final Rectangle $rect)
    {
        return ($rect == null) ? false : isCapturable($rect.x, $rect.y, $rect.width, $rect.height);
    }

    public static boolean isCapturable(int $x, int $y, int $width, int $height)
    {
        // Checks only the rectangle at the origin sized _screenW by _screenH, not other monitors;
        // a negative width or height on either side returns false.
        return _screenRect.contains($x, $y, $width, $height);
    }

    public static Rectangle union(int $x, int $y, int $width, int $height)
    {
        return union(new Rectangle($x, $y, $width, $height));
    }

    public static Rectangle union(Rectangle $rect)
    {
        // Returns a new rectangle; _screenRect itself is unchanged.
        return _screenRect.union($rect);
    }

    public final static class Device
    {
        private final String _id;
        private Rectangle _bounds;
        private Rectangle _boundsWInsets;

        public Device(String $id, Rectangle $bounds, Rectangle $boundsWInsets)
        {
            _id = $id;
            _bounds = $bounds;
            _boundsWInsets = $boundsWInsets;
        }

        /**
         * The id of this device in the graphics environment.
         *
         * @return the id of this device in the graphics environment.
         */
        public String id()
        {
            return _id;
        }

        /**
         * The actual boundary of this device.
         *
         * @return the actual boundary of this device.
         */
        public Rectangle boundary()
        {
            return _bounds;
        }

        /**
         * The boundary of this device, with the insets considered.
         *
         * @return the boundary of this device, with the insets considered.
         */
        public Rectangle boundaryWInsets()
        {
            return _boundsWInsets;
        }
    }

    public interface Peers
    {
        /**
         * Built when Peers is first initialized, reading the private peer field of a freshly
         * created Robot separate from DesktopToolkit's own Robot.
         */
        public static final Peers Robot = new Peers()
        {
            public static final String GET_RGB_PIXELS_METHOD_NAME = "getRGBPixels";
            public static final String PEER_FIELD_NAME = "peer";
            private final HashMap<String, Method> _methods = new HashMap<>();
            private Object _robotPeer;
            private boolean _foundPeer = false;

            {
                // Only the listed exceptions are caught; any other exception escapes and fails
                // initialization of Peers.
                try
                {
                    Field peerField = Robot.class.getDeclaredField(PEER_FIELD_NAME);
                    peerField.setAccessible(true);//Allows us to access private members
                    // In a headless environment new Robot() throws AWTException, which is logged
                    // and leaves the peer null.
                    _robotPeer = peerField.get(new Robot());
                }
                catch (NoSuchFieldException $failedToFind)
                {
                    LOGGER.warning("Robot peer couldn't be accessed.");
                }
                catch (IllegalAccessException $failedToFind)
                {
                    LOGGER.warning("Robot peer couldn't be accessed.");
                }
                catch (SecurityException $failedToFind)
                {
                    LOGGER.warning("Robot peer couldn't be accessed.");
                }
                catch (AWTException $failedToFind)
                {
                    LOGGER.warning("Robot peer couldn't be accessed.");
                }
                catch (IllegalArgumentException $failedToFind)
                {
                    LOGGER.warning("Robot peer couldn't be accessed.");
                }
                // without a peer there is no method to look up
                if (_robotPeer != null)
                {
                    try
                    {
                        //Method signature changes inside Robot class based on OS
                        Method getRGBPixelsMethod;
                        // Windows looks up the five-argument variant that fills an int array;
                        // every other system looks up the variant taking a Rectangle.
                        if (OSSystemState.isWindows())
                        {
                            getRGBPixelsMethod = _robotPeer.getClass().getDeclaredMethod(GET_RGB_PIXELS_METHOD_NAME,
                                                                                         int.class, int.class, int.class,
                                                                                         int.class, int[].class);
                        }
                        else
                        {
                            getRGBPixelsMethod = _robotPeer.getClass().getDeclaredMethod(GET_RGB_PIXELS_METHOD_NAME,
                                                                                         Rectangle.class);
                        }
                        _foundPeer = getRGBPixelsMethod != null;
                        if (_foundPeer)
                        {
                            getRGBPixelsMethod.setAccessible(true);
                            _methods.put(GET_RGB_PIXELS_METHOD_NAME, getRGBPixelsMethod);
                        }
                    }
                    catch (NoSuchMethodException $exception)
                    {
                        LOGGER.warning("Robot peer method "
                                + GET_RGB_PIXELS_METHOD_NAME
                                + " couldn't be accessed because the method doesn't exist.");
                    }
                    catch (SecurityException $exception)
                    {
                        LOGGER.warning("Robot peer method "
                                + GET_RGB_PIXELS_METHOD_NAME
                                + " couldn't be accessed because the method doesn't exist.");
                    }
                }
            }

            @Override
            public final Object getPeer()
            {
                return _robotPeer;
            }

            @Override
            public final Method getMethod(String $methodName)
            {
                // Returns null for any name other than GET_RGB_PIXELS_METHOD_NAME, or for that
                // name when the lookup failed.
                return _methods.get($methodName);
            }

            @Override
            public final boolean foundPeer()
            {
                return _foundPeer;
            }
        };

        public Object getPeer();

        public Method getMethod(String $methodName);

        public boolean foundPeer();
    }
}
