/*
 * Lets the user pick a single image, either from the camera or, when the galleryEnabled argument
 * is true, from a choice between camera and gallery, and shows it in a PhotoView. Clicks on the
 * camera and retake buttons lead to takeFromCamera or a gallery pick, whose results come back in
 * onActivityResult. That result is passed to setImageUri, which stores the URI and, once the views
 * exist, loads the photo and flips to the picture. The URI is saved and restored as a string
 * across recreation, so a chosen image shows again after onCreateView.
 */
package com.mirevex.melanoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.photo.PhotoView;
import com.mirevex.utils.DataUtils;
import com.mirevex.utils.TemporaryImageProvider;

public class ImageCaptureFragment extends Fragment {
    /**
     * Request codes that tell onActivityResult which source the result came from; any code other
     * than RC_CAMERA is handled as a gallery pick.
     */
    private static final int RC_CAMERA = 0;
    private static final int RC_GALLERY = 1;

    private ViewFlipper flipper;
    private PhotoView photoView;
    /**
     * Last chosen image; kept separately from the views so it can be set before onCreateView runs
     * and reapplied afterwards.
     */
    private Uri imageUri;

    /**
     * The flag goes into the arguments bundle because the click handler reads it back through
     * getArguments when the user taps.
     */
    public static ImageCaptureFragment newInstance(boolean galleryEnabled) {
        Bundle args = new Bundle();
        args.putBoolean("galleryEnabled", galleryEnabled);
        ImageCaptureFragment fragment = new ImageCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reverses the string stored in onSaveInstanceState so a picture chosen before
            // recreation is shown again.
            imageUri = DataUtils.parseUri(savedInstanceState.getString("imageUri"));
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUri", DataUtils.toString(imageUri));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_capture_fragment, null);
        view.findViewById(R.id.camera_btn).setOnClickListener(onCameraClicked);
        view.findViewById(R.id.retake_photo).setOnClickListener(onRetakeClicked);
        flipper = (ViewFlipper)view.findViewById(R.id.flipper);
        photoView = (PhotoView)view.findViewById(R.id.image);
        photoView.setPersistentFullscreenView(false);
        // Reapplies an image that was restored in onCreate or delivered while no view existed.
        if (imageUri != null) {
            setImageUri(imageUri);
        }
        return view;
    }

    /**
     * Safe to call before the view is built: the URI is kept and only the display step is skipped
     * until onCreateView calls this again.
     */
    private void setImageUri(Uri uri) {
        imageUri = uri;
        if (photoView != null) {
            photoView.loadPhoto(uri);
            // Child 1 of the flipper is the page that holds the loaded photo.
            flipper.setDisplayedChild(1);
        }
    }

    private final View.OnClickListener onCameraClicked = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // With the gallery enabled, a two-item chooser is shown whose order (camera first,
            // gallery second) is what onPhotoSourceSelected relies on.
            if (getArguments().getBoolean("galleryEnabled")) {
                String[] photoSources = { getString(R.string.photo_source_camera), getString(R.string.photo_source_gallery) };
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.get_photo_from)
                        .setItems(photoSources, onPhotoSourceSelected)
                        .show();
            } else {
                takeFromCamera();
            }
        }
    };

    private void takeFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the picture to a fixed provider URI, which is why the camera result is
        // read from that URI and not from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, TemporaryImageProvider.STATIC_IMAGE);
        startActivityForResult(intent, RC_CAMERA);
    }

    private final View.OnClickListener onRetakeClicked = new View.OnClickListener() {
        @Override public void onClick(View v) {
            FlurryAgent.logEvent("Check: retake picture");
            // Retaking goes through the same path as the first capture, so it also shows the
            // source chooser when the gallery is enabled.
            onCameraClicked.onClick(v);
        }
    };

    private final DialogInterface.OnClickListener onPhotoSourceSelected = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            // Index 0 is the camera entry of the photoSources array; every other index is treated
            // as the gallery.
            if (which == 0) {
                takeFromCamera();
                FlurryAgent.logEvent("Check: get image from a camera");
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.get_photo_from)), RC_GALLERY);
                FlurryAgent.logEvent("Check: get image from a gallery");
            }
        }
    };

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the current image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // For the camera the image is the fixed output URI; for a gallery pick it is the URI
            // in the returned intent's data.
            setImageUri(requestCode == RC_CAMERA
                    ? TemporaryImageProvider.STATIC_IMAGE
                    : data.getData());
        }
    }

}
