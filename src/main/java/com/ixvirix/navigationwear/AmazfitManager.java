package com.ixvirix.navigationwear;

/**
 * Serves the Amazfit companion the way FitbitManager serves Fitbit's: a WebSocket server on
 * loopback, on its own port.
 */
public class AmazfitManager extends FitbitManager {
    static final int AMAZFIT_PORT = 8888;

    @Override
    WatchConnectionManager.FitbitState state() {
        return Settings.wcm.amazfitState;
    }

    @Override
    WatchConnectionManager.WatchType watchType() {
        return WatchConnectionManager.WatchType.Amazfit;
    }

    @Override
    int port() {
        return AMAZFIT_PORT;
    }
}
