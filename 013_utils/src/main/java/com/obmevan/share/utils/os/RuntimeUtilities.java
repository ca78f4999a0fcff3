package com.obmevan.share.utils.os;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import jodd.io.FileUtil;

/**
 * Runtime utilities including getting the pid of the current process, etc.
 * 
 *
 */
public class RuntimeUtilities
{
  /**
   * String name of this class.
   */
  public static final String NAME = RuntimeUtilities.class.getSimpleName();

  private final static Logger LOGGER  = Logger.getLogger(NAME);

  /**
   * Computed once on the first get, then cached. A -1 result is cached as well and never retried.
   */
  private static final Supplier<Integer> PID_CACHE = Suppliers.memoize(() -> getPID());

  /**
   * Get this application/virtual machine's pid.
   * <p>
   * The value comes from a {@link Suppliers#memoize(Supplier) memoized Supplier}.
   * Therefore, although only the first call completely
   * computes the PID, subsequent calls will skip the computation and return the
   * computed value.
   * 
   * @return the pid of this process, or {@code -1} if it could not be determined
   */
  public static int getPIDOfSelf()
  {
    return PID_CACHE.get();
  }

  // don't give the pid supplier public access, the computation should be done
  // only when asked for

  private static final int getPID()
  {
    // Only Linux/Unix is looked up. Mac, Solaris and undetermined systems get -1.
    if (OSSystemState.isUnix())
    {
      return getPIDLinux();
    }
    else if (OSSystemState.isWindows())
    {
      return getPIDWindows();
    }

    // no PID lookups. Just return -1
    return -1;
  }

  private static final int getPIDLinux()
  {
    // On Linux procfs this file exists, and its first space-separated field is the pid. Systems
    // without it yield -1.
    File procSelfStat = new File("/proc/self/stat");

    if (procSelfStat.exists())
    {
      try
      {
        String[] stats = FileUtil.readString(procSelfStat).split(" ");
        return Integer.parseInt(stats[0]);
      }
      catch (IOException ioe)
      {
        return -1;
      }
    }
    return -1;
  }

  private static final int getPIDWindows()
  {
    // Always -1. No Windows lookup is done here.
    return -1;
  }
}
