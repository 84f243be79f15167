package com.taltarel.global.ssp.common.network;

/** Receives the SSP server's answer to one request, on the main thread. */
public interface CentralProcessorCallback {
    /**
     * @param response which request answered
     * @param body the server's answer; null when the request failed
     * @param errorMessage why the request failed; null on success
     */
    void onResult(CentralProcessor.CentralResponse response, String body, String errorMessage, boolean success);
}
