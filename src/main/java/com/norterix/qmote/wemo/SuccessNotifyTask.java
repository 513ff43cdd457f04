package com.norterix.qmote.wemo;

class SuccessNotifyTask implements Runnable {
    final DeviceDiscovery discovery;
    final DeviceDiscovery.DiscoveryCallback callback;
    final Boolean success;

    SuccessNotifyTask(final DeviceDiscovery discovery, final DeviceDiscovery.DiscoveryCallback callback, final Boolean success) {
        this.discovery = discovery;
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        callback.onScanFinished(success);
    }
}
