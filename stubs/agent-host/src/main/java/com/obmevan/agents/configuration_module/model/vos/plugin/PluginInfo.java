// Stand-in for the capture agent host's plug-in information.
package com.obmevan.agents.configuration_module.model.vos.plugin;

import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.share.utils.settings.Settings;

public class PluginInfo {

	/**
	 * What the host gives one plug-in: its settings and its own data store.
	 */
	public static class Configuration {

		private final Settings _settings;

		private final DataStorageProxy.Store _dataStore;

		public Configuration(Settings $settings, DataStorageProxy.Store $dataStore) {
			_settings = $settings;
			_dataStore = $dataStore;
		}

		public Settings getSettings() {
			return _settings;
		}

		public DataStorageProxy.Store getDataStore() {
			return _dataStore;
		}
	}
}
