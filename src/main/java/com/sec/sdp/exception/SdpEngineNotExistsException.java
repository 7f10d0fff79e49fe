/*
 * Checked exception for an absent or failing sdp service or engine.
 */
package com.sec.sdp.exception;

public class SdpEngineNotExistsException extends Exception {

    public SdpEngineNotExistsException(String message) {
        super(message);
    }
}
