/*
 * Shows the feedback form. A click on send reads the e-mail and feedback fields and starts
 * FeedbackService with them and the app id string as extras. It then shows a thank-you dialog
 * whose button closes both the dialog and the screen. FlurryHelper sessions open in onStart and
 * close in onStop.
 */
package com.mirevex.melanoom.info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;
import com.mirevex.melanoom.StyleHelper;

/**
 * Sends the typed feedback and the optional e-mail through FeedbackService, then thanks the user.
 */
public class FeedbackActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_screen);
        StyleHelper.run(this);
        MoreActivity.initTitleButtons(this);

        // onSendClicked is a field initialiser, so it is already set when onCreate runs.
        findViewById(R.id.send).setOnClickListener(onSendClicked);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    private void send() {
        TextView email = (TextView) findViewById(R.id.email);
        TextView feedback = (TextView) findViewById(R.id.feedback);

        // A started service is not tied to this activity's lifecycle, so the sending can go on
        // after finish closes the screen.
        Intent intent = new Intent(getApplicationContext(), FeedbackService.class);
        intent.putExtra(FeedbackService.EXTRA_APP_ID, getString(R.string.feedback_app_id));
        // Both fields are sent exactly as typed, empty strings included; nothing is checked before
        // the service starts.
        intent.putExtra(Intent.EXTRA_EMAIL, email.getText().toString());
        intent.putExtra(Intent.EXTRA_TEXT, feedback.getText().toString());
        startService(intent);
    }

    private final View.OnClickListener onSendClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The service is started before the dialog appears, so how the dialog is closed has no
            // effect on what was sent.
            send();

            new AlertDialog.Builder(FeedbackActivity.this)
                    .setMessage(R.string.feedback_thanks)
                    .setPositiveButton(R.string.dismiss, onThanksDismissed)
                    .show();
        }
    };

    private final DialogInterface.OnClickListener onThanksDismissed = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };
}
