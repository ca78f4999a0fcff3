// Stand-in for the capture agent host's capture state proxy: the sessions running, by media package folder.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureStateProxy extends Proxy {

	public static final String NAME = CaptureStateProxy.class.getSimpleName();

	private final CaptureState _captureState = new CaptureState();

	public CaptureStateProxy() {
		super(NAME);
	}

	public CaptureState getCaptureState() {
		return _captureState;
	}

	public static class CaptureState {

		private final Map<File, SessionState> _sessions = Maps.newConcurrentMap();

		/**
		 * Records a session under its root folder.
		 */
		public void add(MediaProcessingModule.Session $session) {
			_sessions.put($session.getRoot().getAbsoluteFile(), new SessionState($session));
		}

		public Optional<SessionState> getSessionStateForFile(File $root) {
			return Optional.fromNullable(_sessions.get($root.getAbsoluteFile()));
		}

		public List<SessionState> getSessionStates() {
			return ImmutableList.copyOf(_sessions.values());
		}
	}

	public static class SessionState {

		private final MediaProcessingModule.Session _session;

		public SessionState(MediaProcessingModule.Session $session) {
			_session = $session;
		}

		public MediaProcessingModule.Session getSession() {
			return _session;
		}
	}
}
