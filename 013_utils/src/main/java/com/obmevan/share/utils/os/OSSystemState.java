package com.obmevan.share.utils.os;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for retreiving information about the
 * system. All variables that need not be recomputed ever is computed and stored in this class, so it should be
 * queried for system-variables instead. Information on the system include
 * Architecture; OS version; user-directories; etc.
 *
 */
public class OSSystemState
{
   private static final Logger LOGGER = Logger.getLogger(OSSystemState.class.getName());
   
   
   // /////////////////////////////////////
   // OS TYPES
   //
   /**UNDETERMINED = OS type not found */
   public static final String UNDETERMINED = "UNDETERMINED";
   /**WINDOWS = running on Windows */
   public static final String WINDOWS = "WINDOWS";
   /**MAC = running on Mac OS */
   public static final String MAC = "MAC";
   /**LINUX_OR_UNIX = running on Linux or another Unix based variant */
   public static final String LINUX_OR_UNIX = "LINUX_OR_UNIX";
   /**SOLARIS = running on Solaris OS */
   public static final String SOLARIS = "SOLARIS";
   
   /**
    * Holds one of the String constants above. Each value must equal the name of an OS_TYPE
    * constant, because detectOS converts it with OS_TYPE.valueOf.
    */
   private static String _osType;
   private static Boolean _arch64;
   private static Boolean _isJVMArch64;
   private static String _desktopPath;
   private static String _userHomePath;
   
   /**
    * The OS_Type controlled enumeration. This enumeration lists the possible operating systems, including
    * {@link #UNDETERMINED} for an unknown one.
    * 
    * @see OS_TYPE#UNDETERMINED
    * 
    */
   public enum OS_TYPE
   {
      /**
       * These names must match the String constants exactly. A mismatch makes valueOf throw during
       * class initialization.
       */
      WINDOWS, MAC, LINUX_OR_UNIX, SOLARIS, UNDETERMINED
   };
   
   /**
    * An interface that defines keycodes that are supported/the same across Mac and Windows.
    * 
    * @see com.obmevan.share.utils.os.OSSystemState.Keycodes.MAC MAC
    * @see com.obmevan.share.utils.os.OSSystemState.Keycodes.WIN WIN
    * 
    */
   public static interface Keycodes
   {
      /**
       * These are not compile-time constants, so they are read from the detected OS when Keycodes
       * is initialized. Only Windows gets the WIN codes; Mac, Linux, Solaris and undetermined
       * systems all get the MAC codes.
       */
      public static final int ALT1 = isWindows() ? Keycodes.WIN.ALT1 : Keycodes.MAC.ALT1;
      public static final int ALT2 = isWindows() ? Keycodes.WIN.ALT2 : Keycodes.MAC.ALT2;
      public static final int P = isWindows() ? Keycodes.WIN.P : Keycodes.MAC.P;
      public static final int X = isWindows() ? Keycodes.WIN.X : Keycodes.MAC.X;
      
      /**
       * A class containing the keycodes of Mac that are supported/the same across Windows.
       * 
       */
      public static final class MAC
      {
         public static final int ALT1 = 58;
         public static final int ALT2 = 61;
         public static final int P = 35;
         public static final int X = 7;
         
         private MAC()
         {}
      }
      
      /**
       * A class containing the keycodes of Windows that are supported/the same across Mac.
       * 
       */
      public static final class WIN
      {
         public static final int ALT1 = 164;
         public static final int ALT2 = 165;
         public static final int P = 80;
         public static final int X = 88;
         
         private WIN()
         {}
      }
   }
   
   /**
    * Static initializers run in source order. This line and the _isBigEndian one run before the
    * static block below; moved after it, they would reset the detected values.
    */
   private static OS_TYPE _currentOSType = OS_TYPE.UNDETERMINED;
   private static Float _osVersion;
   private static String _osVersionString;
   private static String _osName;
   private static String _osTempDir;
   private static String _pid;
   
   private static boolean _isBigEndian = false;
   
   // compute all system information once
   static
   {
      // Any exception here surfaces as ExceptionInInitializerError, and every later use of the
      // class then fails with NoClassDefFoundError.
      detectOS();
      determineSystemVariables();
      _isBigEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
   }
   
   /**
    * OS Version parsed as a {@link Float float}
    * <p>
    * Make sure to always check the return value of this
    * method for {@code null}-ness. If the OS version number
    * is not {@link Float#parseFloat(String) parseable} then a
    * full reading of the {@link #getOSVersionString()} version string
    * can be taken as well.
    * 
    * @return the float value of the OS version, or {@code null}
    *         if it is not parsable as a {@link Float#parseFloat(String) parseable}.
    * 
    * @see Float#parseFloat(String)
    */
   public static Float getOSVersion()
   {
      // May be null when neither parse of the version string succeeds.
      return _osVersion;
   }
   
   /** @return the OS version {@link String string} */
   public static String getOSVersionString()
   {
      return _osVersionString;
   }
   
   /** @return the OS_Type enum instance that represents the current operating system that is being run */
   public static OS_TYPE getOSEnum()
   {
      return _currentOSType;
   }
   
   /** @return boolean flag to see if the current operating system is Windows */
   public static boolean isWindows()
   {
      return (_currentOSType == OS_TYPE.WINDOWS);
   }
   
   /** @return boolean flag to see if the current operating system is Mac OS X */
   public static boolean isMac()
   {
      return (_currentOSType == OS_TYPE.MAC);
   }
   
   /** @return boolean flag to see if the current operating system is Unix based or Linux */
   public static boolean isUnix()
   {
      return (_currentOSType == OS_TYPE.LINUX_OR_UNIX);
   }
   
   /** @return boolean flag as to whether or not the current OS is a 64bit architecture */
   public static boolean isArch64()
   {
      return _arch64;
   }
   
   /**
    * @return boolean flag that determines if the current JVM instance is 64bit architecture.
    *         <b>Note:</b> This is not the same thing as the operating system running the JVM instance.
    * @see #isArch64()
    */
   public static boolean isJVMArch64()
   {
      return _isJVMArch64;
   }
   
   /** @return file-path (terminated with OS path separator char) to the current logged-in user's desktop */
   public static String getDesktopPath()
   {
      return _desktopPath;
   }
   
   /** @return file-path to the current logged-in user's local home folder */
   public static String getUserHomePath()
   {
      return _userHomePath;
   }
   
   /** @return the operating system name */
   public static String getOSName()
   {
      return _osName;
   }
   
   /**
    * @return the operating system type as a string. Will be one of the
    *         {@link #UNDETERMINED}, {@link #WINDOWS}, {@link #MAC}, {@link #SOLARIS},
    *         or {@link #LINUX_OR_UNIX}
    * @see #getOSEnum()
    */
   public static String getOSType()
   {
      return _osType;
   }
   
   /** @return the operating system default temporary directory */
   public static String getOSTempDir()
   {
      return _osTempDir;
   }
   
   /** @return the operating system unique <em>proccess identifier</em> for the running JVM instance */
   public static String getPID()
   {
      return _pid;
   }
   
   /** @return boolean flag as to whether or not the operating system is of {@link ByteOrder#BIG_ENDIAN BIG_ENDIAN}. */
   public static boolean isBigEndian()
   {
      return _isBigEndian;
   }
   
   /**
    * Sets the architecture flags and both OS type fields. An "os.arch" containing "64" counts as
    * 64-bit: "amd64", "x86_64" and "aarch64" are true, "x86" is false.
    */
   private static void detectOS()
   {
      // check the architectures
      _arch64 = System.getProperty("os.arch").indexOf("64") != -1;
      // Not every JVM defines this property. When it is absent, getProperty returns null and
      // indexOf throws NullPointerException, which the catch below turns into the OS value.
      try
      {
         _isJVMArch64 = System.getProperty("sun.arch.data.model").indexOf("64") != -1;
      }
      catch (final Exception ignored)
      {
         // just assume the same since we don't know
         _isJVMArch64 = _arch64;
      }
      
      // check the os type
      final String osName = System.getProperty("os.name").toLowerCase();
      // First match wins, and the name is lower-cased, so matching ignores case. "Windows 10"
      // gives WINDOWS, "Mac OS X" gives MAC, "Linux" and "AIX" give LINUX_OR_UNIX, and "SunOS"
      // gives SOLARIS.
      if (osName.contains("win"))
      {
         _osType = WINDOWS;
      }
      else if (osName.contains("mac"))
      {
         _osType = MAC;
      }
      else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix"))
      {
         _osType = LINUX_OR_UNIX;
      }
      else if (osName.contains("sunos"))
      {
         _osType = SOLARIS;
      }
      else
      {
         _osType = UNDETERMINED;
      }
      _currentOSType = OS_TYPE.valueOf(_osType);
   }
   
   private static void determineSystemVariables()
   {
      _userHomePath = System.getProperty("user.home");
      // Built from the home path with a trailing separator, e.g. "/home/u" becomes
      // "/home/u/Desktop/". Whether the folder exists is not checked.
      _desktopPath = _userHomePath + File.separator + "Desktop" + File.separator;
      _osVersionString = System.getProperty("os.version");
      try
      {
         // A float loses trailing zeros in the minor version: "10.10" parses to 10.1, the same
         // value as "10.1". isSnowLeopardOrHigher compares integer fragments for this reason.
         _osVersion = Float.parseFloat(_osVersionString);
      }
      catch(NumberFormatException nfe)
      {
         try
         {
            _osVersion = parseComplexVersionNumber(_osVersionString);
         }
         catch(NumberFormatException betterNfe)
         {
            // After both parses fail, _osVersion stays null.
            LOGGER.log(Level.INFO,"Could not parse OS version number {0} as a Float", _osVersionString);
         }
      }
      _osName = System.getProperty("os.name");
      _osTempDir = System.getProperty("java.io.tmpdir");
      // Keeps the text before the first '@' of the runtime name, e.g. "1234@host" gives "1234". A
      // name without '@' is returned whole.
      _pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
   }

  /**
   * Take {@code 40.5.8} as {@code 40.5} and return a {@link Float#parseFloat(String) non-null} output,
   * or throw another {@link NumberFormatException} if all else fails.
   * 
   * @param osVersion the raw OS version to parse
   * @return the parsed version
   * @throws NumberFormatException If the raw string still could not be parsed
   * 
   * @see Float#parseFloat(String)
   */
  private static float parseComplexVersionNumber(String osVersion)
  {
    // Works on a copy, leaving the original string untouched. Before the first point, every
    // character is kept, so a prefix such as "v1.2" still fails. An empty string also throws
    // NumberFormatException.
    StringBuilder osVersionStripped = new StringBuilder(osVersion);

    // drop non-digits after the first point and everything from the second point on
    boolean foundFirstPoint = false;
    boolean foundSecondPoint = false;
    for(int i =0;i<osVersionStripped.length();i++)
    {
      boolean isPoint = osVersionStripped.charAt(i) == '.';
      boolean isDigit = Character.isDigit(osVersionStripped.charAt(i));
      
      // After the first point, non-digits are removed. The second point and everything after it
      // are removed too. For example, "5.15.0-91-generic" becomes "5.15" and "40.5.8" becomes
      // "40.5".
      if(   !isDigit && foundFirstPoint
         || foundSecondPoint)
      {
        if(isPoint)
        {
          foundSecondPoint = true;
        }
        osVersionStripped.deleteCharAt(i);
        // Deleting shifts the next character into index i, so i steps back to examine it.
        i--;
      }
      else if(isPoint)
      {
        foundFirstPoint = true;
      }
    }

    return Float.parseFloat(osVersionStripped.toString());
  }
  
  /**
   * Convenience method to check if this system is Mac OS X 10.6 or later (i.e. "Snow Leopard", "Lion",
   * "Mountain Lion", etc.). 
   * <p>
   * If the system is windows or Linux, the return state is {@code false}.
   * 
   * @return boolean indicating if this Snow Leopard or later
   */
   public static boolean isSnowLeopardOrHigher()
   {
     // Compares integer fragments, so "10.10" gives minor 10 and counts as later. Any major
     // version other than "10", such as "11.0", returns false.
     if(isMac() == false)
     {
       return false;
     }
    
     // check for OS version = "10.6"
     String[] fragments = _osVersionString.split("\\.");
     if(fragments[0].equals("10") == false)
     {
       return false;
     }
     else if(fragments.length < 2)
     {
       return false;
     }
     
     try
     {
       // get the minor version (i.e. N in 10.N)
       int minorVers = Integer.parseInt(fragments[1]);
       // anything less than 6 is older than Snow Leopard
       if(minorVers < 6)
       {
         return false;
       }
       
       return true;
     }
     catch(NumberFormatException ignore){}
     
     return false;
   }
}
