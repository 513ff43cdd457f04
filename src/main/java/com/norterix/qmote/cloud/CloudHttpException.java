/*
 * Checked exception that the cloud tasks catch to report code 2, Network Error.
 */
package com.norterix.qmote.cloud;

public class CloudHttpException extends Exception {
    public CloudHttpException(String detailMessage) {
        super(detailMessage);
    }
    public CloudHttpException() {

    }
}
