/*
 * Shows the splash image fitted to the screen, then after 2 seconds closes itself and opens the
 * dashboard.
 */
package com.mirevex.melanoom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

public class SplashActivity extends Activity {
    private final Runnable startDashboard = new Runnable() {
        @Override
        public void run() {
            // If the activity was closed during the delay, for example by pressing back, the
            // dashboard is not started.
            if (!isFinishing()) {
                finish();
                startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.splash);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);

        // Posted on the view, so the runnable runs on the UI thread.
        image.postDelayed(startDashboard, 2000);
    }
}
