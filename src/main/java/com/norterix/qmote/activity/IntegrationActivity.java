/*
 * Shows a list of integration buttons. Each click opens PlatformActivity with an int "type" extra
 * from 1 to 8, one per button, using the change transition. Toolbar navigation goes through
 * IntegrationBackClickListener, and back leaves with a down-exit animation.
 */
package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norterix.qmote.R;

public class IntegrationActivity extends Activity {

    private Toolbar  toolbar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration);

        bindViews();
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.tbIntegration);

        toolbar.setNavigationOnClickListener(new IntegrationBackClickListener(this));
    }
    /**
     * Maps each of eight button ids to a type code from 1 to 8. Any other id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ifttt :
                openPlatform(1);
                break;

            case R.id.btn_zapier:
                openPlatform(2);
                break;

            case R.id.btn_lifx:
                openPlatform(3);
                break;

            case R.id.btn_muzzley:
                openPlatform(4);
                break;

            case R.id.btn_wemo:
                openPlatform(5);
                break;

            case R.id.btn_gopro:
                openPlatform(6);
                break;

            case R.id.btn_hue:
                openPlatform(7);
                break;

            case R.id.btn_nest:
                openPlatform(8);
                break;
        }
}
    private void openPlatform(int type) {
        // The type is the only extra, stored under the key "type".
        Intent intent = new Intent(this, PlatformActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
        overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 means no enter animation; only the down-exit animation plays.
        overridePendingTransition(0, R.transition.activity_down_exit);
    }
}
