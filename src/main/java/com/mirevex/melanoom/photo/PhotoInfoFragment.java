package com.mirevex.melanoom.photo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevex.melanoom.R;

/**
 * Shows the person, spot and date of the photo in one pane.
 */
public class PhotoInfoFragment extends Fragment {
    private TextView person;
    private TextView spot;
    private TextView date;
    /**
     * Kept so that info set before the view exists is shown once it does.
     */
    private String personName;
    private String spotName;
    private String dateText;

    /**
     * alignTop puts the lines at the top of the pane's info area, otherwise at its bottom.
     */
    public static PhotoInfoFragment newInstance(boolean alignTop) {
        Bundle args = new Bundle();
        args.putBoolean("alignTop", alignTop);
        PhotoInfoFragment f = new PhotoInfoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.photo_info_fragment, null);
        view.setGravity(getArguments().getBoolean("alignTop") ? Gravity.TOP : Gravity.BOTTOM);
        person = (TextView)view.findViewById(R.id.person);
        spot = (TextView)view.findViewById(R.id.name);
        date = (TextView)view.findViewById(R.id.text);
        showInfo();
        return view;
    }

    public void setInfo(String personName, String spotName, String date) {
        this.personName = personName;
        this.spotName = spotName;
        this.dateText = date;
        if (person != null) {
            showInfo();
        }
    }

    private void showInfo() {
        person.setText(personName);
        spot.setText(spotName);
        date.setText(dateText);
    }
}
