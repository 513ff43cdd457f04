/*
 * Holds one ValueResult and its ValueCallback so that delivery can be posted and later run on
 * whatever thread executes this Runnable.
 */
package com.norterix.qmote.cloud;

class DeliverResponseTask implements Runnable {
    final CloudClient client;
    final CloudClient.ValueCallback listener;
    final CloudClient.ValueResult response;

    DeliverResponseTask(CloudClient client,
                        CloudClient.ValueCallback listener, CloudClient.ValueResult response) {
        this.client = client;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.onValueResult(response);
    }
}
