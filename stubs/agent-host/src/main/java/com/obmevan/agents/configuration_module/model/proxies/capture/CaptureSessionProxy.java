// Stand-in for the capture agent host's capture session proxy.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Tells whether a capture is running, from the sessions in the capture state.
 */
public class CaptureSessionProxy extends Proxy {

	public static final String NAME = CaptureSessionProxy.class.getSimpleName();

	private final CaptureStateProxy _captureState;

	private final boolean _canCaptureConcurrently;

	/**
	 * @param $canCaptureConcurrently whether the device can run several captures at once
	 */
	public CaptureSessionProxy(CaptureStateProxy $captureState, boolean $canCaptureConcurrently) {
		super(NAME);
		_captureState = $captureState;
		_canCaptureConcurrently = $canCaptureConcurrently;
	}

	/**
	 * True while any session has started and not stopped.
	 */
	public boolean isCapturing() {
		for (CaptureStateProxy.SessionState state : _captureState.getCaptureState().getSessionStates()) {
			if (state.getSession().isStarted() && !state.getSession().isStopped()) {
				return true;
			}
		}
		return false;
	}

	public boolean canCaptureConcurrently() {
		return _canCaptureConcurrently;
	}
}
