package com.obmevan.share.utils.io.network;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.commons.lang.ArrayUtils;

public class NetworkUtils {

	/**
	 * The probe socket is closed before returning, so the answer holds only for the moment of the
	 * check.
	 */
	public static boolean isPortAvailable(final int $port) {
        ServerSocket server = null;
		boolean available = true;
        try {
            server = new ServerSocket($port);
            server.setReuseAddress(true);
        } catch (final IOException e) {
            available = false;
        } finally {
            try {
                // server is still null when binding failed. The resulting exception is swallowed
                // by the catch below.
                server.close();
            } catch (final Exception e) {
                // ignored
            }
        }
		return available;
    }

    /**
     *
     * @param $startPort The first port to test; ports listed in $portsToSkip are skipped.
     * @param $numberOfAttempts The number of ports to try.
     * @param $portsToSkip Ports that are never tested.
     * @return The first available port, or -1 if none was found.
     */
    public static int findAvailablePort(int $startPort, final int $numberOfAttempts, final int...$portsToSkip) {
        int checkValue;
        // skip the port if it's found in the list of ports to skip.
        for (checkValue = $startPort; ArrayUtils.indexOf($portsToSkip, checkValue) != -1; checkValue++) {
        }
        // Zero or negative attempts return -1 without probing.
        for (int tries = $numberOfAttempts; tries > 0; tries--) {
            if (isPortAvailable(checkValue)) {
                return checkValue;         // success!
            }
            checkValue++; // increase value for next check
            // skip the port if it's found in the list of ports to skip.
            while (ArrayUtils.indexOf($portsToSkip, checkValue) != -1) {
               checkValue++;
            }
        }
		return -1; // if we get here, ain't nothin' workin'.
    }
}
