/*
 * Applies key/value presets to an IConfigurable and reports which settings it accepted. The File
 * overload loads a Properties file and passes it to the Properties overload, which calls
 * setProperty once per key. Each key lands in a valid map, or, when the return code is negative,
 * in an invalid map that keeps the value and code. The result exposes immutable copies of both
 * maps.
 */
package com.obmevan.encode.media.xuggler.writer.util;

import com.obmevan.share.xuggler_commons.util.ErrorCodes;
import com.google.common.collect.ImmutableMap;
import com.xuggle.xuggler.IConfigurable;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Configuration {
	public interface PresetValidationResult {
		interface InvalidValue {
			String getValue();

			int getError();

			String getErrorString();
		}

		Map<String, InvalidValue> getInvalidParameters();

		Map<String, String> getValidParameters();

		String getMessage();
	}

	public static PresetValidationResult configure(File preset, IConfigurable config) throws IOException {
		final Properties properties = new Properties();
		final FileReader reader = new FileReader(preset);
		try {
			properties.load(reader);
		} finally {
			reader.close();
		}
		return configure(properties, config);
	}

	public static PresetValidationResult configure(Properties preset, IConfigurable config) {
		final Map<String, PresetValidationResult.InvalidValue> invalids = new LinkedHashMap<String, PresetValidationResult.InvalidValue>();
		final Map<String, String> valids = new LinkedHashMap<String, String>();
		for (final String key : preset.stringPropertyNames()) {
			final String value = preset.getProperty(key);
			final int retval = config.setProperty(key, value);
			// Only negative codes count as rejection; zero or positive means the property was
			// accepted.
			if(retval < 0)
			{
				invalids.put(key, new PresetValidationResult.InvalidValue() {
					@Override public String getValue() {
						return value;
					}
					@Override public int getError() {
						return retval;
					}
					@Override public String getErrorString() {
						// The error text is looked up again on each call rather than stored.
						return ErrorCodes.getStringForError(retval);
					}
				});
			} else
			{
				valids.put(key, value);
			}
		}

		return new PresetValidationResult() {
		
			@Override
			public Map<String, InvalidValue> getInvalidParameters() {
				// Each call builds a fresh immutable snapshot, so callers cannot alter the
				// collected results.
				return ImmutableMap.copyOf(invalids);
			}

			@Override
			public Map<String, String> getValidParameters() {
				return ImmutableMap.copyOf(valids);
			}

			@Override
			public String getMessage() {
				return "";
			}
		};
	}
}
