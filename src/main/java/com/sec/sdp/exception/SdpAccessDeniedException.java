/*
 * Checked exception that SdpDatabase throws when marking a column returns 0.
 */
package com.sec.sdp.exception;

public class SdpAccessDeniedException extends Exception {

    public SdpAccessDeniedException(String message) {
        super(message);
    }
}
