/*
 * Lets the user take a photo and then view it: the camera or retake button asks a headless
 * TakePictureFragment for a picture, and its callback switches the ViewFlipper to the photo page
 * and loads the picture into the PhotoView. An ExamplesFragment fills the examples area, and a
 * checkbox shows or hides its info popup. Only the photo URI survives recreation, and an analytics
 * session runs between onStart and onStop.
 */
package com.mirevex.melanoom;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.photo.ExamplesFragment;
import com.mirevex.melanoom.photo.PhotoView;
import com.mirevex.melanoom.photo.TakePictureFragment;
import com.mirevex.utils.AdjustableImageView;
import com.mirevex.utils.TemporaryImageProvider;

public class CheckActivity extends FragmentActivity {
    private static final String HINT_ID = "check";

    private ViewFlipper photoFlipper;
    private PhotoView photoView;
    private TakePictureFragment takePictureFragment;
    private ExamplesFragment examples;

    private CompoundButton.OnCheckedChangeListener onDescriptionToggled = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Reads the state from the button itself, which here is the same as the isChecked
            // argument.
            examples.setInfoPopupVisible(compoundButton.isChecked());
        }
    };

    private final View.OnClickListener onRetakeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FlurryAgent.logEvent("Check: retake picture");

            // Retake only adds its own log event and then runs the camera handler, so both buttons
            // send the same photo request.
            onCameraClicked.onClick(view);
        }
    };

    private final View.OnClickListener onCameraClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takePictureFragment.takePhoto(TemporaryImageProvider.STATIC_IMAGE, false);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.check_screen);

        StyleHelper.run(this);
        HintDialogFragment.bind(this, HINT_ID);

        photoFlipper = (ViewFlipper)findViewById(R.id.photo_flipper);
        photoView = (PhotoView)findViewById(R.id.image);
        photoView.setPersistentFullscreenView(false);

        findViewById(R.id.camera_btn).setOnClickListener(onCameraClicked);
        findViewById(R.id.retake_photo).setOnClickListener(onRetakeClicked);

        // After recreation the restored fragments are kept: the camera and edit results come back
        // to the restored TakePictureFragment.
        takePictureFragment = (TakePictureFragment) getSupportFragmentManager().findFragmentByTag("take_picture");
        examples = (ExamplesFragment) getSupportFragmentManager().findFragmentById(R.id.examples);
        // A missing take-picture fragment means nothing was restored, so both fragments are
        // created and added in one transaction. examples is reassigned here so that it refers to
        // the newly added instance.
        if (takePictureFragment == null) {
            takePictureFragment = TakePictureFragment.newInstance(
                    getString(R.string.check_screen_title)
            );
            examples = ExamplesFragment.newInstance(HINT_ID, false);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.examples, examples)
                    .add(takePictureFragment, "take_picture")
                    .commit();
        }
        // Set outside the if block so that a restored fragment also reports to this activity
        // instance and its current views.
        takePictureFragment.setListener(new TakePictureFragment.Listener() {
            @Override
            public void onPictureTaken(TakePictureFragment fragment, Uri pictureUri, RectF cropRect) {
                // Child 1 of the flipper is the page that holds the PhotoView, the same page
                // onRestoreInstanceState shows.
                photoFlipper.setDisplayedChild(1);

                photoView.loadPhoto(pictureUri);
                // The crop rectangle from the fragment decides which part of the photo the view
                // fits to.
                photoView.setViewportDriver(new AdjustableImageView.FitOutside(cropRect, null));
            }
        });

        examples.setOverlayHeader(findViewById(R.id.examples_header));

        CheckBox cb = (CheckBox)findViewById(R.id.toggle_description);
        cb.setOnCheckedChangeListener(onDescriptionToggled);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until a photo has been loaded, and onRestoreInstanceState checks for
        // the key, so the flipper stays on its first page in that case.
        if (photoView.getPhotoUri() != null) {
            outState.putString("photoUri", photoView.getPhotoUri().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("photoUri")) {
            Uri photoUri = Uri.parse(savedInstanceState.getString("photoUri"));

            // Only the URI is saved, so the restored photo is loaded again from it without a
            // viewport driver.
            photoView.loadPhoto(photoUri);
            photoFlipper.setDisplayedChild(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopSession in onStop, so the session spans the time the screen is visible.
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
    }
}
