package com.obmevan.plugins.capture.blackmagic.jni;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Scanner;

/**
 * This class communicate with native DeckLink library via JNI
 * 
 */
public class BmdNative {

    /**
     * Default video mode
     */
    public static enum EDisplayMode {
        //SD modes
        DISP_MODE_NTSC(720, 486),  /**< NTSC - SD 720 x 486 */
        DISP_MODE_NTSC2398(720, 486),      /**< NTSC 23.98 - SD 720 x 486 */
        DISP_MODE_PAL(720, 576),     /**< PAL - SD 720 x 576 */
        DISP_MODE_NTSCp(720, 486),         /**< NTSC progressive - SD 720 x 486 */
        DISP_MODE_PALp(720, 576),        /**< PAL progressive - SD 720 x 576 */

        //HD 1080 modes
        DISP_MODE_HD1080p2398(1920, 1080),    /**< 1080p 23.98 - HD 1920 x 1080 */
        DISP_MODE_HD1080p24(1920, 1080),      /**< 1080p 24 - HD 1920 x 1080 */
        DISP_MODE_HD1080p25(1920, 1080),      /**< 1080p 25 - HD 1920 x 1080 */
        DISP_MODE_HD1080p2997(1920, 1080),    /**< 1080p 29.97 - HD 1920 x 1080 */
        DISP_MODE_HD1080p30(1920, 1080),      /**< 1080p 30 - HD 1920 x 1080 */
        DISP_MODE_HD1080i50(1920, 1080),      /**< 1080i 50 - HD 1920 x 1080 */
        DISP_MODE_HD1080i5994(1920, 1080),    /**< 1080i 59.94 - HD 1920 x 1080 */
        DISP_MODE_HD1080i6000(1920, 1080),    /**< 1080i 60 - HD 1920 x 1080 */
        
        DISP_MODE_HD1080p50(1920, 1080),      /**< 1080p 50 - HD 1920 x 1080 */
        DISP_MODE_HD1080p5994(1920, 1080),    /**< 1080p 59.94 - HD 1920 x 1080 */
        DISP_MODE_HD1080p6000(1920, 1080),    /**< 1080p 60 - HD 1920 x 1080 */
        
        //HD 720 modes
        DISP_MODE_HD720p50(1280, 720),        /**< 720p 50 - HD 1280 x 720 */
        DISP_MODE_HD720p5994(1280, 720),      /**< 720p 59.94 - HD 1280 x 720 */
        DISP_MODE_HD720p60(1280, 720),        /**< 720p 60 - HD 1280 x 720 */

        //2k modes
        DISP_MODE_2k2398(2048, 1556),		/**< 2048 x 1556  23.98 */
        DISP_MODE_2k24(2048, 1556),			/**< 2048 x 1556  24 */
        DISP_MODE_2k25(2048, 1556),			/**< 2048 x 1556  25 */
        DISP_MODE_2kDCI2398(2048, 1080),	/**< 2048 x 1080  23.98 */
        DISP_MODE_2kDCI24(2048, 1080),		/**< 2048 x 1080  24 */
        DISP_MODE_2kDCI25(2048, 1080),		/**< 2048 x 1080  25 */

        //4k modes
        DISP_MODE_4k2160p2398(3840, 2160),	    /**< 3840 x 2160  23.98 */
        DISP_MODE_4k2160p24(3840, 2160),		/**< 3840 x 2160  24 */
        DISP_MODE_4k2160p25(3840, 2160),		/**< 3840 x 2160  25 */
        DISP_MODE_4k2160p2997(3840, 2160),	    /**< 3840 x 2160  29.97 */
        DISP_MODE_4k2160p30(3840, 2160),		/**< 3840 x 2160  30 */
        DISP_MODE_4k2160p50(3840, 2160),		/**< 3840 x 2160  50 */
        DISP_MODE_4k2160p5994(3840, 2160),	    /**< 3840 x 2160  59.94 */
        DISP_MODE_4k2160p60(3840, 2160),		/**< 3840 x 2160  60 */
        DISP_MODE_4kDCI2398(4096, 2160),		/**< 4096 x 2160  23.98 */
        DISP_MODE_4kDCI24(4096, 2160),		    /**< 4096 x 2160  24 */
        DISP_MODE_4kDCI25(4096, 2160),		    /**< 4096 x 2160  25 */

        /**
         * UNKNOWN is the last constant (ordinal 36). Its -1 width and height come back unchanged
         * from getWidth and getHeight, so callers must check for it before using them as sizes.
         */
        DISP_MODE_UNKNOWN(-1, -1);             /**< Unknown */
        
        private int _width;
        private int _height;

        private EDisplayMode(int width,int height) {
            _width = width;
            _height = height;
        }

        public int getWidth() {
            return _width;
        }

        public int getHeight() {
            return _height;
        }

        /**
         * Modes without a case, the 2k DCI and all 4k modes, fall to the default and return the
         * constant's name. A null argument throws NullPointerException at the switch.
         */
        public static String translateToFriendlyName(EDisplayMode displayMode) {
            switch (displayMode) {
                case DISP_MODE_2k2398: return "2k 23.98";
                case DISP_MODE_2k24: return "2k 24";
                case DISP_MODE_2k25: return "2k 25";

                case DISP_MODE_HD1080i50: return "HD 1080i 50";
                case DISP_MODE_HD1080i5994: return "HD 1080i 59.94";
                case DISP_MODE_HD1080i6000: return "HD 1080i 60";

                case DISP_MODE_HD1080p24: return "HD 1080p 24";
                case DISP_MODE_HD1080p25: return "HD 1080p 25";
                case DISP_MODE_HD1080p2398: return "HD 1080p 23.98";
                case DISP_MODE_HD1080p2997: return "HD 1080p 29.97";
                case DISP_MODE_HD1080p30: return "HD 1080p 30";
                case DISP_MODE_HD1080p50: return "HD 1080p 50";
                case DISP_MODE_HD1080p5994: return "HD 1080p 59.94";
                case DISP_MODE_HD1080p6000: return "HD 1080p 60";

                case DISP_MODE_HD720p50: return "HD 720p 50";
                case DISP_MODE_HD720p5994: return "HD 720p 59.94";
                case DISP_MODE_HD720p60: return "HD 720p 60";

                case DISP_MODE_NTSC: return "NTSC";
                case DISP_MODE_NTSC2398: return "NTSC 23.98";
                case DISP_MODE_NTSCp: return "NTSCp";

                case DISP_MODE_PAL: return "PAL";
                case DISP_MODE_PALp: return "PALp";

                case DISP_MODE_UNKNOWN: return "unknown";

                //TODO add other modes
                default: return displayMode.name();
            }
        }
        
        /**
         * Holds every display mode except DISP_MODE_UNKNOWN.
         */
        public static EnumSet<EDisplayMode> ALL_EXCEPT_UNKNOWN = EnumSet.complementOf(EnumSet.of(EDisplayMode.DISP_MODE_UNKNOWN));
    }
    
    /**
     * Specifies a supported video pixel type.
     */
    public static enum EPixelFormat{
          /**
           * main sends these to the native layer as ordinals (PIX_FMT_YUV420P is 5), so adding or
           * reordering constants changes which format the driver receives.
           */
          PIX_FMT_8BitYUV,      /**< UYVY 4:2:2 8 bit YUV (Y0 Cb Y1 Cr)  */         
          PIX_FMT_10BitYUV,
          PIX_FMT_8BitARGB,     /**< ARGB - packed pixel layout A8R8G8B8 */
          PIX_FMT_8BitRGBA,     /**< RGBA - packed pixel layout R8G8B8A8*/
          PIX_FMT_10BitRGB,     /**< RGBX 10-bit R, G, B, 2-bit pad */
          //8 BIT YUV planar
          PIX_FMT_YUV420P
    }
    
    /**
     * Specified the sample rate of audio 
     */
    public static enum EAudioSampleRate {
        AUDIO_SAMPLE_RATE_48000( 48000 ),
        AUDIO_SAMPLE_RATE_44100( 44100 );

        private int _value;

        private EAudioSampleRate( int value ) {
            _value = value;
        }
        
        public int value() {
            return _value;
        }
        
        /**
         * Returns the first constant whose value equals sampleRate exactly, so 48000 matches and
         * 48001 is absent.
         */
        public static Optional<EAudioSampleRate> find( int sampleRate ) {
        	for ( EAudioSampleRate type : EAudioSampleRate.values() ) {
        		if ( type.value() == sampleRate ) {
        			return Optional.fromNullable( type ) ;
        		}        		
        	}
        	return Optional.absent();
        }        
    }
    
    /**
     * Type of audio samples
     */
    public static enum EAudioSampleType {
        /**
         * value() is the sample depth in bits. main passes it as audioSampleDepth.
         */
        AUDIO_SAMPLE_TYPE_16BIT_INT( 16 );
                
        private int _value;

        private EAudioSampleType( int value ) {
            _value = value;
        }
        
        public int value() {
            return _value;
        }
        
        public static Optional<EAudioSampleType> find( int sampleType ) {
        	for ( EAudioSampleType type : EAudioSampleType.values() ) {
        		if ( type.value() == sampleType ) {
        			return Optional.fromNullable( type ) ;
        		}        		
        	}
        	return Optional.absent();
        }
    }
    
    /**
     * Type of video connection/format (input/output)
     * These values can be after OR bitwise to define supported connections
     */
    public static enum EVideoConnector {
    	/** SD/HD capture via BNC */
    	V_CONN_SDI   ( 1 ),             
        V_CONN_HDMI  ( 2 ),      
        V_CONN_OPTICAL_SDI ( 4 ),
        V_CONN_COMPONENT ( 8 ),
        V_CONN_COMPOSITE ( 16 ),
        V_CONN_SVIDEO    ( 32 );          

        private int _value;

        private EVideoConnector( int value ) {
            _value = value;
        }
        
        public int value() {
            return _value;
        }
        
        /**
         * V_CONN_OPTICAL_SDI and V_CONN_SVIDEO have no case and read as "unknown". A null argument
         * throws NullPointerException.
         */
        public static String translateConnectorType(EVideoConnector connectorType) {
        	switch (connectorType) {
        	    case V_CONN_COMPONENT:
        	    	return "component";
        	    case V_CONN_COMPOSITE:
        	    	return "composite";
        	    case V_CONN_HDMI:
        	    	return "hdmi";
        	    case V_CONN_SDI:
        	    	return "sdi";
        	    default:
        	    	return "unknown";
        	    	
        	}
        }
    }
    
    /**
     * Type of audio connection/format (input/output)
     */
    public static enum EAudioConnector {
        /**
         * Sent as ordinals: ANALOG is 0 and EMBEDDED is 1.
         */
        A_CONN_ANALOG,         /**< Audio captured via RCA (unbalanced analog) or XLR (balanced analog) */
        A_CONN_EMBEDDED        /**< Audio captured via SDI embedded audio */
    }
    
    /**
     *Bit flags of DIFFERENT video options which can be set during a video grab
     * Flags can be OR together with bitwise operand to set user defined flags
     */    
    public static enum EVideoInputFlags {
        /**
         * This is the only constant, so the flag value that reaches bmdCaptureConfigure is its
         * ordinal, 0.
         */
        VIDEO_INPUT_FLAG_DEFAULT    /**< Default video input */
    }
    
    /**
     * Bit flags of DIFFERENT video options which can be set during a video play
     * Flags can be OR together with bitwise operand to set user defined flags
     */
    public static enum EVideoOutputFlags {
        VIDEO_OUTPUT_FLAG_DEFAULT    /**< Default video output */
    }
    
    /**
     * Media stream type
     *
     */
    public static enum EStreamType {
        STREAM_TYPE_UNKNOWN,
        STREAM_TYPE_VIDEO,
        STREAM_TYPE_AUDIO
    }

    /**
     * Wrapper for Decklink API pixel format
     *
     */
    public static class PixelFmt {
        String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Wrapper for Decklink API display mode
     *
     */
    public static class DisplayMode {
        String      name;
        PixelFmt[]  supportedNativePixFmts;
        int         displayMode;

        public String getName() {
            return name;
        }

        public PixelFmt[] getSupportedNativePixFmts() {
            return supportedNativePixFmts;
        }

        public EDisplayMode getDisplayMode() {
            // The native int is used as an index into EDisplayMode.values(), so the order of the
            // constants must match the numbering the native layer uses. An index outside 0..36
            // throws ArrayIndexOutOfBoundsException instead of mapping to DISP_MODE_UNKNOWN.
            return EDisplayMode.values()[displayMode];
        }
    }

    /**
     * Representation of a card on the loaded drivers, with its specific
     * capabilities like: connected subdevices,  supported VideoMode
     */
    public static class BmdBoard {
        int          id;
        String       model;
        int          subdevicesNum;
        int          subdeviceIndex;
        int          maxAudioChannels;
        int          inputCaps, outputCaps;
        DisplayMode[]   displayModes;

        public int getID() {
            return id;
        }

        public String getModel() {
            return model;
        }

        public int getSubdevicesNum() {
            return subdevicesNum;
        }

        public int getSubdeviceIndex() {
            return subdeviceIndex;
        }

        public int getMaxAudioChannels() {
            return maxAudioChannels;
        }

        public int getInputCaps() {
            return inputCaps;
        }

        public int getOutputCaps() {
            return outputCaps;
        }

        public DisplayMode[] getDisplayModes() {
            return displayModes;
        }
    }

    /**
     * Audio level values (RMS, PPM, VU)
     */
    public static class DspValues {
        double RMS;
        double PPM;
        double VU;

        public double getRMS() {
            return RMS;
        }

        public double getPPM() {
            return PPM;
        }

        public double getVU() {
            return VU;
        }
    }

    /**
     * Representation of a data frame (video or audio) with its parameter,
     * captured/played through/to a device
     *
     */
    public static class Frame {
        int streamType;
        byte[] data;
        int size;
        byte[] rightEyeData; //3D
        int rightEyeSize; //3D
        long elapsedTimestampNs; // The time of frame, starting from the start of streaming
        long sysTimestampNs; // Real capture time of the frame
        long duration;
        long scale;
        DspValues dspValues;

        public EStreamType getStreamType() {
            // Same rule as for display modes: the native stream type is an index into
            // EStreamType.values(), so 0 is UNKNOWN, 1 is VIDEO and 2 is AUDIO, and reordering the
            // constants changes what every frame reports.
            return EStreamType.values()[streamType];
        }

        public byte[] getData() {
            return data;
        }

        public int getSize() {
            return size;
        }

        public long getElapsedTimestampNs() {
            return elapsedTimestampNs;
        }

        public long getSysTimestampNs() {
            return sysTimestampNs;
        }

        public long getDuration() {
            return duration;
        }

        public long getScale() {
            return scale;
        }

        public DspValues getDspValues() {
            return dspValues;
        }

        public void setElapsedTimestampNs( long elapsedTimestampNs ) {
        	this.elapsedTimestampNs = elapsedTimestampNs;
        }
        
        public void setSysTimestampNs( long sysTimestampNs ) {
        	this.sysTimestampNs = sysTimestampNs;
        }
        
        /**
         * Returns the size of the collection of frames in bytes
         * 
         * @param frames
         * @return the size of the collection of frames in bytes
         */
        public static int sizeOfBufferedFrames( Collection<Frame> frames ) {
        	// Adds each frame's size field, not the length of its data array. An empty collection
        	// gives 0.
        	int size = 0;
        	for ( Frame frame : frames ) {
        		size += frame.getSize();
        	}
        	return size;
        }
    }

    static private boolean _loaded = false; 

    static {
    	// Runs once when the class is initialised, so the library is bound before any native
    	// method here can be called.
    	loadLibrary( "bmd_native" );
    }

    static private void loadLibrary(String libraryName) {

        try {
            // Try to load the library
            System.loadLibrary(libraryName);
            // _loaded stays false if both attempts fail without an exception, for instance when no
            // bundled resource exists. isLoaded exists to check that before calling natives.
            _loaded = true; 
        } catch (UnsatisfiedLinkError oops) 
        {
            String osName = System.getProperty("os.name").toLowerCase();
            boolean isUnix = osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0;
            boolean isWindows = osName.indexOf("win") >= 0;
            // Any os.arch containing "64" selects the 64-bit build, e.g. "amd64" gives "64" and
            // "x86" gives "32".
            String arch = (System.getProperty("os.arch").contains("64") ? "64" : "32");

            // The name carries the bitness suffix, e.g. "bmd_native" on 64-bit Linux gives
            // "libbmd_native64.so" and on 64-bit Windows "bmd_native64.dll". Unix is tested first.
            String libname = isUnix ? "lib" + libraryName + arch + ".so" : (isWindows ? libraryName + arch + ".dll" : "");

            // Fall back to the library bundled as a resource, copied to a temporary file
            try {
                URL resource = BmdNative.class.getClassLoader().getResource(libname);
                if (resource != null) {
                    File temp = File.createTempFile(libraryName, null);
                    // The copy goes byte by byte until read returns -1, i.e. the whole resource is
                    // written before loading.
                    InputStream in = (InputStream) resource.getContent();

                    FileOutputStream out = new FileOutputStream(temp);
                    while (true) {
                        int b = in.read();
                        if (b < 0) {
                            break;
                        }

                        out.write(b);
                    }

                    out.close();
                    in.close();

                    // System.load needs an absolute path. The temporary file is only needed until
                    // the library is mapped, so it is deleted right after.
                    System.load(temp.getAbsolutePath());
                    temp.delete();
                    _loaded = true; 
                }
            } catch (IOException err) {
                // Thrown from the static initializer, this surfaces as ExceptionInInitializerError
                // on first use of the class.
                throw new RuntimeException(err);
            }

        }

    }

    /**
     * Scan the system to find capture boards supported by the driver
     */
    public static native BmdBoard[] bmdGetBoards();


    /**
     * Initialize audio/video capture on selected board with selected subdevice
     */
    public static native int bmdCaptureInit( int boardId );

    /**
     * Configure the capture settings
     */
    public static native int bmdCaptureConfigure(   int boardId, 
													int sessionId, 
													int displayMode, 
													int pixFormat,
											 		int audioSampleRate, 
											 		int audioSampleDepth, 
											 		int audioChannels,
													int videoConnection,
													int audioConnection,
													int videoInputFlag     );
    /**
     * Start capturing audio/video
     */
    public static native int bmdCaptureStart( int boardId, int sessionId );

    /**
     * stop grabbing audio/video
     */
    public static native int bmdCaptureStop( int boardId, int sessionId );

    /**
     * Clear the resource inside the JNI layer
     */
    public static native int bmdCaptureUninit( int boardId, int sessionId );

    /**
     * Initialize audio/video playback on selected board
     */
    public static native int bmdPlayInit( int boardId );

    /**
     * Configure the playback settings
     */
    public static native void bmdPlayConfigure(   int boardId, 
												  int sessionId, 
												  int displayMode, 
												  int pixFormat,
											 	  int audioSampleRate, 
											 	  int audioSampleDepth, 
											 	  int audioChannels                      );
    /**
     * Start playing audio/video
     */
    public static native void bmdPlayStart( int boardId, int sessionId );

    /**
     * stop playing audio/video
     */
    public static native void bmdPlayStop( int boardId, int sessionId );

    /**
     * Clear the resource inside the JNI layer
     */
    public static native void bmdPlayUninit( int boardId, int sessionId );

    public static boolean isLoaded() {
        return _loaded;
    }

    //TEST
    public static class CallBacks {

        /**
         * Registers this object to receive frames for one board and session id.
         */
        public native int bmdCaptureSetCallback( int boardId, int sessionId );
        /**
         * Called from the native layer for every captured audio/video frame.
         * Prints the frame parameters and dumps audio data to the raw output file.
         *
         * @param frame (Input frame) - the data frame captured from DeckLink interface
         */
        public void onInputFrameArrived( Frame frame ) {
        	System.out.println("JAVA frame");
        	System.out.println("streamType " + EStreamType.values()[frame.streamType]);
        	System.out.println("data size " + frame.size);
        	System.out.println("rightEyeData size " + frame.rightEyeSize);
        	System.out.println("timestamp " + frame.elapsedTimestampNs);
        	System.out.println("duration " + frame.duration);
        	System.out.println("scale " + frame.scale);

            // Only audio frames are dumped. _out is opened in run, so this callback relies on run
            // having opened it before frames arrive.
            if (frame.streamType==EStreamType.STREAM_TYPE_AUDIO.ordinal())
                try {
                    _out.write(frame.getData());
                } catch (IOException exception) {
                    throw new RuntimeException(exception);
                }
        }
    }

    private static FileOutputStream _out;

    public void run(    int desiredDisplayMode, 
    					int desiredPixelFormat,
    					int bmdSampleRate,
    					int bmdSampleType,
    					int bmdAudioChannels,
    					int bmdVideoConn,
    					int bmdAudioConn,
    					int bmdVideoInputFlags,
    					long lengthMillis ) {
    	System.out.println("JAVA RUN");
        try {
            // FileOutputStream truncates the file, so every run, including each repetition from
            // times:, overwrites the previous "raw" dump.
            File dump = new File(".", "raw" );
            _out = new FileOutputStream(dump);
        } catch (FileNotFoundException exception) {
            throw new RuntimeException(exception);
        }

        CallBacks cb = new CallBacks();

    	int activeBoard = 0;
    	int activeSubdevice = -1;

    	System.out.println("JAVA bmdGetBoards");
    	bmdGetBoards();
    	System.out.println("JAVA capture init (" + desiredPixelFormat + " " + desiredDisplayMode + " " +  bmdVideoConn +
    	        " " + bmdAudioConn + ")");
    	// The value returned by init is the session id used for every later call on this board.
    	activeSubdevice = bmdCaptureInit( activeBoard );
    	System.out.println("JAVA cb.bmdCaptureSetCallback");
    	// The callback is registered before configure and start, so it is in place when capture
    	// begins.
    	cb.bmdCaptureSetCallback( activeBoard, activeSubdevice );
    	System.out.println("JAVA bmdCaptureConfigure");
    	bmdCaptureConfigure(    activeBoard, 
    				                activeSubdevice, 
    				                desiredDisplayMode, 
    				                desiredPixelFormat, 
    				                bmdSampleRate,
    				                bmdSampleType,
    				                bmdAudioChannels,
    				                bmdVideoConn,
    				                bmdAudioConn,
    				                bmdVideoInputFlags );
    	System.out.println("JAVA bmdCaptureStart");
    	bmdCaptureStart( activeBoard, activeSubdevice );

    	String cmd = "";
    	// A positive length sleeps that many milliseconds. Zero or negative waits for "q" on the
    	// console. An interrupt just ends the wait early, and capture is then stopped as usual.
    	if ( lengthMillis > 0 ) {
    		try {
				Thread.sleep( lengthMillis );
			} catch (InterruptedException e) { /* ignore */ }
    	} else {
        	// Capture until "q" is entered on the console
        	Scanner scanner = new Scanner( System.in );   
        	// Scanner.next reads whitespace-separated tokens, and only the exact token "q" stops.
        	// If standard input ends, the wait ends and capture is then stopped as usual.
        	while ( !cmd.equals( "q" ) && scanner.hasNext() ) {
        		cmd = scanner.next();
        	}
    	}

    	// Stop comes before uninit, with the same board and session id as init.
    	bmdCaptureStop( activeBoard, activeSubdevice );
    	bmdCaptureUninit( activeBoard, activeSubdevice );        
    	cb = null;
        // The dump stream is closed only after capture is stopped and uninitialised, since the
        // callback writes to it.
        try {
            _out.close();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static void main(String[] args) {

        BmdNative bmdNative = new BmdNative();
        
    	System.err.println( Arrays.asList( args  ) );
    	
    	int desiredDisplayMode;
    	int desiredPixelFormat;
    	int bmdSampleRate;
    	int bmdSampleType;
    	int bmdAudioChannels;
    	int bmdVideoConn;
    	int bmdAudioConn;
    	int bmdVideoInputFlags;
    	long lengthMillis;

    	// With no arguments: one run of DISP_MODE_HD1080p30 (ordinal 9), 44100 Hz, 16-bit, mono,
    	// SDI video, embedded audio, for 300000 ms, i.e. five minutes.
    	if ( args.length == 0 ) {
    		//default parameters here
    		
        	desiredPixelFormat = EPixelFormat.PIX_FMT_YUV420P.ordinal();
        	desiredDisplayMode = EDisplayMode.DISP_MODE_HD1080p30.ordinal();
        	bmdSampleRate = EAudioSampleRate.AUDIO_SAMPLE_RATE_44100.value();
        	bmdSampleType = EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT.value();
        	bmdAudioChannels = 1;
        	bmdVideoConn = EVideoConnector.V_CONN_SDI.value();
        	bmdAudioConn = EAudioConnector.A_CONN_EMBEDDED.ordinal();
        	bmdVideoInputFlags = EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal();
        	lengthMillis = 300000;
        	
        	bmdNative.run(    desiredDisplayMode, 
    					desiredPixelFormat,
    					bmdSampleRate,
    					bmdSampleType,
    					bmdAudioChannels,
    					bmdVideoConn,
    					bmdAudioConn,
    					bmdVideoInputFlags,
    					lengthMillis );
    	} else {
    		// Each argument describes one run, as space-separated options such as
    		// "dispMode:DISP_MODE_HD720p50 length:10000 times:2". The defaults below are reset for
    		// every argument, so options never carry over from the previous one.
    		for ( String entry: args ) {
    			//defaults as options...
                desiredPixelFormat = EPixelFormat.PIX_FMT_YUV420P.ordinal();
                desiredDisplayMode = EDisplayMode.DISP_MODE_NTSC2398.ordinal();
                // Sample rate, sample type and channel count have no option and always take these
                // values in this mode.
                bmdSampleRate = EAudioSampleRate.AUDIO_SAMPLE_RATE_48000.value();
                bmdSampleType = EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT.value();
                bmdAudioChannels = 2;
                bmdVideoConn = EVideoConnector.V_CONN_SDI.value();
                bmdAudioConn = EAudioConnector.A_CONN_ANALOG.ordinal();
                bmdVideoInputFlags = EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal();
                int times = 1;
                // With no length: option, length stays -1 and the run waits for "q" on the
                // console.
                long length = -1;
                
    			// Splitting on a single space turns repeated spaces into empty tokens. Those, like
    			// any unknown prefix, match no branch and are ignored.
    			String[] subentries = entry.split( " " );
    			for ( String option: subentries ) {
    				if ( option.startsWith( "pixFmt:" ) ) {
                        // A name that is not an exact constant makes valueOf throw
                        // IllegalArgumentException. Bad numbers for times: or length: throw
                        // NumberFormatException, which ends main.
                        desiredPixelFormat = EPixelFormat.valueOf( option.substring( "pixFmt:".length() ) ).ordinal();
    				} else	if ( option.startsWith( "dispMode:" ) ) {
                        desiredDisplayMode = EDisplayMode.valueOf( option.substring( "dispMode:".length() ) ).ordinal();
    				} else	if ( option.startsWith( "vConn:" ) ) {
                        bmdVideoConn = EVideoConnector.valueOf( option.substring( "vConn:".length() ) ).value();
    				} else	if ( option.startsWith( "aConn:" ) ) {
                        bmdAudioConn = EAudioConnector.valueOf( option.substring( "aConn:".length() ) ).ordinal();
    				} else	if ( option.startsWith( "flags:" ) ) {
                        bmdVideoInputFlags = EVideoInputFlags.valueOf( option.substring( "flags:".length() ) ).ordinal();
    				} else	if ( option.startsWith( "times:" ) ) {
                        times = Integer.parseInt( option.substring( "times:".length() ) );
    				} else	if ( option.startsWith( "length:" ) ) {
                        length = Long.parseLong( option.substring( "length:".length() ) );                        
    				}
    			}
    			// A times value of 0 or less skips this argument without a run.
    			for ( int i = 0; i < times; i++ ) {
                    bmdNative.run(   desiredDisplayMode,
                            desiredPixelFormat,
                            bmdSampleRate,
                            bmdSampleType,
                            bmdAudioChannels,
                            bmdVideoConn,
                            bmdAudioConn,
                            bmdVideoInputFlags,
                            length );
    			}
    		}
    	}

    }

    public final static class Utils {
    }

}
