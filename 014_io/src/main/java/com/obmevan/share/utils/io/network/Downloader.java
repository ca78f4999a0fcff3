package com.obmevan.share.utils.io.network;

import com.obmevan.share.utils.data_structures.Either;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileUtil;
import jodd.io.StreamUtil;

/**
 * This class is used to download files.
 * It caches using the modified date received from a HEAD request to the server.
 */
public class Downloader {
	public static enum CachePolicy {
		/**
		 * If file is cached, return that copy instead of downloading a new one.
		 */
		ALWAYS_USE_CACHE,
		/**
		 * Compare cache modification date with remote modification date and download if the file was modified on remote host.
		 */
		IF_NOT_MODIFIED,
		/**
		 * Always download file, overwriting the cached copy.
		 */
		ALWAYS_FORCE_DOWNLOAD;

		/**
		 * A missing cached file always needs a download, whatever the policy. Under
		 * IF_NOT_MODIFIED only a strictly newer remote date triggers one, so equal dates keep the
		 * cache.
		 */
		public static boolean needsUpdate(CachePolicy $policy, File $localCachedFile, Date $urlModified, Date $fileModified) {
			boolean needToUpdate;
			if ($policy == ALWAYS_FORCE_DOWNLOAD || !$localCachedFile.exists()) { // they always want a new copy
				needToUpdate = true;
			} else if ($policy == ALWAYS_USE_CACHE) {
				needToUpdate = !$localCachedFile.exists();
			} else {
				LOGGER.info("Cached file (" + $localCachedFile + ") " + ($localCachedFile.exists() ? "does" : "doesn't") + " exist");
				LOGGER.info("Cached file last modified " + $fileModified);
				LOGGER.info("Remote file last modified " + $urlModified);
				LOGGER.info("Remote file is newer? " + $urlModified.after($fileModified));
				needToUpdate = $urlModified.after($fileModified);
			}
			return needToUpdate;
		}
	}
	private static final Logger LOGGER = Logger.getLogger(Downloader.class.getName());
	/**
	 * The shared instance caches under ~/.cache/cattura-publisher, not under the no-argument
	 * constructor's cattura-downloader directory.
	 */
	private static Implementation _implementation = new Implementation("cattura-publisher");

	public static Either<File> download(URI $uri) {
		return _implementation.download($uri);
	}

	/**
	 * @param $uri The URI to a file to be downloaded.
	 * @param $cacheRoot The directory where the downloaded file should be cached.
	 * @param $policy compare URL and cache modification dates or download new copy every time or use cache even if modification date has changed.
	 * @return The downloaded file, or an Either object with an Exception and has a valid File object.
	 */
	public static Either<File> download(URI $uri, File $cacheRoot, CachePolicy $policy) {
		return _implementation.download($uri, $cacheRoot, $policy);
	}

	public static CachePolicy getCachePolicy() {
		return _implementation.getCachePolicy();
	}

	public static void setCachePolicy(CachePolicy $policy) {
		_implementation.setCachePolicy($policy);
	}

	public static Either<File> download(URI $uri, File $copyTo) {
		return _implementation.download($uri, $copyTo);
	}

	public static class Implementation {
		private final File _cacheRoot;
		private CachePolicy _policy = CachePolicy.IF_NOT_MODIFIED;

		/**
		 * Defaults to ~/.cache/cattura-downloader
		 */
		public Implementation() {
			this("cattura-downloader");
		}

		public Implementation(String $cacheName) {
			_cacheRoot = new File(System.getProperty("user.home") + File.separator + ".cache" + File.separator + $cacheName);
		}

		public Either<File> download(URI $uri) {
			return download($uri, _cacheRoot, _policy);
		}

		/**
		 * @param $uri The URI to a file to be downloaded.
		 * @param $cacheRoot The directory where the downloaded file should be cached.
		 * @param $policy compare URL and cache modification dates or download new copy every time or use cache even if modification date has changed.
		 * @return The downloaded file, or an Either object with an Exception and has a valid File object.
		 */
		public Either<File> download(URI $uri, File $cacheRoot, CachePolicy $policy) {
			if (!$cacheRoot.exists()) {
				$cacheRoot.mkdirs();
			}
			File destination = new File($cacheRoot.getAbsolutePath() + File.separator + $uri.toString().replace("://", "-").replace("/", "-").replace(":", "-"));
			// An existing cached copy under ALWAYS_USE_CACHE is returned without any network
			// request.
			if (destination.exists() && $policy == CachePolicy.ALWAYS_USE_CACHE) {
				return Either.make(destination);
			}
			try {
				// The HEAD request is made even for ALWAYS_FORCE_DOWNLOAD. An unreachable server
				// or an error status ends in the catch below.
				HttpURLConnection headConnection = makeHeadConnectionTo($uri);
				// getLastModified gives 0 when the header is absent, and lastModified gives 0 for
				// a missing file. A server without the header is never newer than an existing
				// cached copy.
				Date urlModified = new Date(headConnection.getLastModified());
				Date fileModified = new Date(destination.lastModified());
				// check if the file has been updated since the last check
				if (CachePolicy.needsUpdate($policy, destination, urlModified, fileModified)) {
					LOGGER.log(Level.INFO, "Downloading fresh copy of {0}", new Object[]{$uri});
					HttpURLConnection getConnection = (HttpURLConnection) $uri.toURL().openConnection();
					getConnection.connect(); // Default timeout is unlimited
					InputStream in = getConnection.getInputStream();
					boolean copied = false;
					try {
						FileOutputStream out = new FileOutputStream(destination);
						try {
							StreamUtil.copy(in, out);
						} finally {
							out.close();
						}
						copied = true;
					} finally {
						in.close();
						getConnection.disconnect();
						if (!copied) {
							destination.delete();
						}
					}
					// The cached file is stamped with the remote date, not the write time, so the
					// next IF_NOT_MODIFIED check compares like with like.
					destination.setLastModified(urlModified.getTime()); // update the cached file's last modified time
				} else {
					LOGGER.log(Level.INFO, "Retrieving {0} from cache", new Object[]{$uri});
				}
			} catch (IOException ex) {
				// if the server couldn't be reached, just use local copy.
				StringBuilder builder = new StringBuilder("Couldn't connect to ").append($uri);
				builder.append(destination.exists()
						? ", but file is cached."
						: " and file is not cached, returning non-existent cache entry.");
				LOGGER.log(Level.WARNING, builder.toString());
				// The returned File may not exist when nothing was cached, so callers must check
				// exists().
				return Either.make(builder.toString(), ex, destination);
			}
			return Either.make(destination);
		}

		public CachePolicy getCachePolicy() {
			return _policy;
		}

		public void setCachePolicy(CachePolicy $policy) {
			_policy = $policy;
		}

		/**
		 * Calls download($uri) and copies from the result cache into $copyTo,
		 * effectively bypassing the cache mechanism.
		 * @param $uri The URI to download.
		 * @param $copyTo The file where the contents of the downloaded file
		 * should be copied to.
		 * @return $copyTo or an Either wrapping an exception and containing a
		 * valid $copyTo File object.
		 */
		public Either<File> download(URI $uri, File $copyTo) {
			try {
				Either<File> result = download($uri);
				if (result.hasValue()) {
					FileUtil.copy(result.getVal(), $copyTo);
				}
				// $copyTo is written only when the download produced a value. The download's
				// message and exception are passed on with it either way.
				return new Either(result.getMessage(), result.getException(), $copyTo);
			} catch (Exception $ex) {
				throw new RuntimeException($ex);
			}
		}

		private static HttpURLConnection makeHeadConnectionTo(URI $uri) throws MalformedURLException, IOException {
			HttpURLConnection headConnection = (HttpURLConnection) $uri.toURL().openConnection();
			headConnection.setRequestMethod("HEAD");
			headConnection.connect();
			// Opening the input stream forces the response to be read, so HTTP error statuses
			// throw here. Only response headers are used from the returned, disconnected
			// connection.
			headConnection.getInputStream().close();
			headConnection.disconnect();
			return headConnection;
		}
	}
}
