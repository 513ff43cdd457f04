package com.norterix.qmote.activity;

/**
 * The callback executed when the button click is occurred.
 */
class ClickFeedbackRunnable implements Runnable {
    final ConnectionStateRunnable parent;

    ClickFeedbackRunnable(ConnectionStateRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Ends the 200 ms click blink by restoring the selected, connected look.
        parent.holder.imageView.setSelected(true);
    }
}
