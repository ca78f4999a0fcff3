package com.obmevan.cattura_commons.utilities.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class HTTPUtilities {


    /**
     * Checks to see if an HTTP connection is accessible. It will request the
     * URL and then react to the response code
     */
    public static boolean checkForConnectivity(String url) {
        return checkForConnectivity(url, 0);
    }

    /**
     * Checks to see if an HTTP connection is accessible. It will request the
     * URL and then react to the response code
     */
    public static boolean checkForConnectivity(String url, int timeoutMillis) {
        // A URL without a scheme is treated as plain HTTP.
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(url).openConnection());
            try {
                // A timeout of 0 means waiting without limit, for both connecting and reading.
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                // Only a 200 response counts as reachable.
                return connection.getResponseCode() == 200;
            } finally {
                connection.disconnect();
            }
        } catch (UnknownHostException ex) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
