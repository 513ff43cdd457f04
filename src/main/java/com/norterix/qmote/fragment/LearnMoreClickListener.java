/*
 * Opens a fixed support web page in whatever app handles ACTION_VIEW for that URI, launched
 * through the fragment when the thermostat screen's learn-more button is tapped.
 */
package com.norterix.qmote.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class LearnMoreClickListener implements View.OnClickListener {
    private final ThermostatFragment fragment;

    LearnMoreClickListener(ThermostatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Uri webpage = Uri.parse("https://nest.com/support/article/Learn-more-about-Home-Away-Assist");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        fragment.startActivity(intent);
    }
}
