/*
 * Compares two photos of one spot, given by the intent data URI, in an upper and a lower pane,
 * where the lower pane can be switched to example pictures. Fragments are reused from the manager
 * after recreation and are added only on first creation; both photo panes share one listener that
 * fills the matching info pane and shows or hides the delete button. The picture source choice is
 * stored in preferences in onStop and reapplied in onStart through the same click handler. Delete
 * always targets the photo shown in the upper pane and closes the screen when that was its last
 * photo.
 */
package com.mirevex.melanoom;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.photo.ExamplesFragment;
import com.mirevex.melanoom.photo.PhotoInfoFragment;
import com.mirevex.melanoom.photo.PhotosFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoCompareActivity extends FragmentActivity {
    public static final String EXTRA_SHOW_RECENT_PHOTO = "showRecentPhoto";

    private ImageButton radioShowExamples;
    private ImageButton radioShowUserPhotos;
    private ViewFlipper info2Flipper;
    private ImageButton exampleInfoToggle;
    private PhotosFragment photos1;
    private PhotosFragment photos2;
    private PhotoInfoFragment info1;
    private PhotoInfoFragment info2;
    private ExamplesFragment examples;
    private View deleteBtn;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.compare_screen);
        StyleHelper.run(this);
        HintDialogFragment.bind(this, "picture compare");

        radioShowExamples = (ImageButton)findViewById(R.id.show_examples);
        radioShowUserPhotos = (ImageButton)findViewById(R.id.show_user_photos);
        info2Flipper = (ViewFlipper)findViewById(R.id.info2_flipper);
        exampleInfoToggle = (ImageButton)findViewById(R.id.toggle_example_description);

        // After recreation the restored fragments are kept, and the set-up below reaches them.
        photos1 = restored(R.id.photos1, PhotosFragment.newInstance(getIntent().getData(), "compare_upper", false));
        // Each pane saves its position under its own key; the upper pane skips restoring when the
        // caller asks to show the most recent photo, so it opens at its default position.
        photos1.savePositionTo("current_upper_photo");
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_RECENT_PHOTO, false))
            photos1.restorePositionFrom("current_upper_photo");
        photos2 = restored(R.id.photos2, PhotosFragment.newInstance(getIntent().getData(), "compare_lower", true));
        photos2.savePositionTo("current_lower_photo");
        photos2.restorePositionFrom("current_lower_photo");
        // examples is not added in the transaction below. It only enters R.id.photos2 through the
        // replace in onPictureSourceClicked, which also swaps out one that was restored.
        examples = ExamplesFragment.newInstance("compare", false);
        info1 = restored(R.id.photo_info1, PhotoInfoFragment.newInstance(true));
        info2 = restored(R.id.photo_info2, PhotoInfoFragment.newInstance(false));
        // Only a fresh start adds the fragments; on recreation the manager has already put them
        // back in their containers.
        if (icicle == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.photos1, photos1)
                    .add(R.id.photos2, photos2)
                    .add(R.id.photo_info1, info1)
                    .add(R.id.photo_info2, info2)
                    .commit();
        }
        // Listeners and headers are set on every creation because the fragments may be restored
        // instances.
        photos1.setListener(photosListener);
        photos2.setListener(photosListener);
        photos1.setOverlayHeader(findViewById(R.id.first_photo_header));
        photos2.setOverlayHeader(findViewById(R.id.second_photo_header));
        examples.setOverlayHeader(findViewById(R.id.second_photo_header));

        // User photos start selected, so in onStart the user-photos choice does nothing, and the
        // examples choice swaps the lower pane and toggles the controls.
        radioShowUserPhotos.setSelected(true);
        radioShowExamples.setOnClickListener(onPictureSourceClicked);
        radioShowUserPhotos.setOnClickListener(onPictureSourceClicked);
        exampleInfoToggle.setOnClickListener(onExampleInfoClicked);
        deleteBtn = findViewById(R.id.delete);
        deleteBtn.setOnClickListener(onDeletePhoto);
    }

    /**
     * The fragment of fresh's type that the container got back on recreation, or else fresh.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T restored(int container, T fresh) {
        Fragment f = getSupportFragmentManager().findFragmentById(container);
        // Also returns fresh when the container is empty, since isInstance is false for null.
        return fresh.getClass().isInstance(f) ? (T) f : fresh;
    }

    @Override protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this);
        // With nothing stored yet, examples are shown first.
        boolean examplesSelected = getPreferences(MODE_PRIVATE).getBoolean("examplesSelected", true);
        onPictureSourceClicked.onClick(examplesSelected ? radioShowExamples : radioShowUserPhotos);
    }

    @Override protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
        // Stores which source is selected so the next onStart reapplies it.
        getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean("examplesSelected", radioShowExamples.isSelected())
                .commit();
    }

    private final View.OnClickListener onPictureSourceClicked = new View.OnClickListener() {
        @Override public void onClick(View v) {
            ImageButton clicked = (ImageButton)v;
            // Clicking the button that is already selected does nothing, so repeated calls from
            // onStart are harmless.
            if (!clicked.isSelected()) {
                ImageButton opposite = (v == radioShowExamples)
                        ? radioShowUserPhotos
                        : radioShowExamples;
                clicked.setSelected(true);
                opposite.setSelected(false);
                // Info child 0 is for user photos and child 1 for examples.
                info2Flipper.setDisplayedChild(radioShowUserPhotos.isSelected() ? 0 : 1);
                Fragment fragment = radioShowUserPhotos.isSelected() ? photos2 : examples;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.photos2, fragment)
                        .commit();
                // Hiding the toggle also clears its selected state, so the info popup starts off
                // the next time examples are shown.
                if (radioShowExamples.isSelected()) {
                    exampleInfoToggle.setVisibility(View.VISIBLE);
                } else {
                    exampleInfoToggle.setVisibility(View.GONE);
                    exampleInfoToggle.setSelected(false);
                }
                // The label is shown or hidden together with the toggle.
                findViewById(R.id.example_info_label).setVisibility(exampleInfoToggle.getVisibility());
            }
        }
    };

    private final View.OnClickListener onExampleInfoClicked = new View.OnClickListener() {
        @Override public void onClick(View v) {
            exampleInfoToggle.setSelected(!exampleInfoToggle.isSelected());
            // The popup visibility follows the toggle's new selected state.
            examples.setInfoPopupVisible(exampleInfoToggle.isSelected());
        }
    };

    /**
     * Formats the timestamp as a two-digit day, short month name and four-digit year in the
     * default locale.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");

    private PhotosFragment.Listener photosListener = new PhotosFragment.Listener() {
        @Override public void onPhotoSelected(PhotosFragment photos) {
            // A pane with no photos hides the delete button and leaves its info unchanged.
            if (photos.getPhotoCount() == 0) {
                deleteBtn.setVisibility(View.GONE);
            } else {
                // Each photo pane updates only its own info pane.
                PhotoInfoFragment info = (photos == photos1) ? info1 : info2;
                info.setInfo(photos.getPersonName(), photos.getSpotName(), DATE_FORMAT.format(new Date(photos.getTimestamp())));
                deleteBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener onDeletePhoto = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The id is captured at click time, so the dialog deletes the upper photo that was
            // shown when delete was pressed, even if the pane moves on.
            final long target = photos1.getPhotoId();
            ConfirmationDialog dlg = ConfirmationDialog.newInstance(R.string.delete_photo_dlg_title, R.string.delete, getString(R.string.delete_photo_prompt));
            dlg.setListener(new PhotoDeleteHandler(target));
            dlg.show(getSupportFragmentManager(), "delete_photo_dlg");
        }
    };

    /**
     * Holds the target id so confirmation acts on the photo chosen when the dialog opened.
     */
    private class PhotoDeleteHandler implements ConfirmationDialog.Listener {
        private final long target;

        private PhotoDeleteHandler(long target) {
            this.target = target;
        }

        @Override public void onConfirmed(ConfirmationDialog dialog) {
            // With one photo left the screen is closed; the delete below still runs because finish
            // does not end this method.
            if (photos1.getPhotoCount() == 1)
                finish();
            getContentResolver().delete(
                    Uri.withAppendedPath(getIntent().getData(), "images"),
                    "_id=?",
                    new String[] { Long.toString(target) }
            );
        }
    }
}
