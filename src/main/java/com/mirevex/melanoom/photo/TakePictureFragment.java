/*
 * Runs a two-step photo flow. takePhoto starts the camera writing to a Uri. A successful result
 * passes that image to EditPictureActivity together with the destination and the section title.
 * When the edit step returns OK, the listener receives the destination and the crop rectangle.
 * Both Uris go into the saved instance state, so the flow can finish after the activity is
 * recreated while the camera or the editor is in front. The listener is not saved and must be set
 * again after recreation.
 */
package com.mirevex.melanoom.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.mirevex.melanoom.EditPictureActivity;
import com.mirevex.utils.DataUtils;
import com.mirevex.utils.TemporaryImageProvider;

public class TakePictureFragment extends Fragment
{
  private static final int RC_TAKE_PHOTO = 1;
  /**
   * The two request codes tell onActivityResult which of the two launched activities has returned.
   */
  private static final int RC_ADJUST_PHOTO = RC_TAKE_PHOTO + 1;

  private Uri cameraImageUri;
  private Uri destinationUri;

  private Listener listener;

  public static TakePictureFragment newInstance(String sectionTitle)
  {
    Bundle args = new Bundle();
    args.putString("sectionTitle", sectionTitle);

    TakePictureFragment f = new TakePictureFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Restoring these here lets onActivityResult, which can arrive after recreation, still find
      // the Uris it needs.
      destinationUri = DataUtils.parseUri(savedInstanceState.getString("destinationUri"));
      cameraImageUri = DataUtils.parseUri(savedInstanceState.getString("cameraImageUri"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("destinationUri", DataUtils.toString(destinationUri));
    outState.putString("cameraImageUri", DataUtils.toString(cameraImageUri));
  }

  public void setListener(Listener listener)
  {
    this.listener = listener;
  }

  public void takePhoto(Uri destination, boolean insertNew)
  {
    destinationUri = destination;
    // With insertNew, the camera writes to a fresh temporary Uri and the destination only reaches
    // the editor. Otherwise the camera writes straight into the destination.
    if (insertNew)
    {
      cameraImageUri = TemporaryImageProvider.newUri(getActivity());
    }
    else
    {
      cameraImageUri = destination;
    }
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
    startActivityForResult(intent, RC_TAKE_PHOTO);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RC_TAKE_PHOTO && resultCode == Activity.RESULT_OK)
    {
      Intent intent = new Intent(getActivity().getApplicationContext(), EditPictureActivity.class);
      intent.setData(cameraImageUri);
      intent.putExtra("destination", destinationUri.toString());
      // The title comes from the arguments set in newInstance. It is null if the fragment was
      // built without that factory.
      intent.putExtra("title", getArguments().getString("sectionTitle"));
      startActivityForResult(intent, RC_ADJUST_PHOTO);
    }
    else if (requestCode == RC_ADJUST_PHOTO && resultCode == Activity.RESULT_OK)
    {
      // With no listener the edited result is dropped. The crop rectangle is read from the
      // editor's "cropRect" extra.
      if (listener != null)
      {
        RectF cropRect = data.getParcelableExtra("cropRect");
        listener.onPictureTaken(this, destinationUri, cropRect);
      }
    }
  }

  public interface Listener {
    void onPictureTaken(TakePictureFragment fragment, Uri destinationUri, RectF viewport);
  }
}
