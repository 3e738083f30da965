/*
 * Shows screen hints in a dialog. bind wires a screen's hint button to show, and show creates the
 * fragment with the screen tag in its arguments. onCreateView then pages through that tag's hints
 * with HintsAdapter.
 */
package com.mirevex.melanoom.info;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirevex.melanoom.R;

public class HintDialogFragment extends DialogFragment {
    /**
     * Keeping the tag in the arguments lets it survive when the framework recreates the fragment
     * through its no-argument constructor.
     */
    public static HintDialogFragment newInstance(String tag) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        
        HintDialogFragment fragment = new HintDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    public static void bind(final FragmentActivity activity, final String tag) {
        View helpBtn = activity.findViewById(R.id.hint);
        
        // Screens without a hint view are left unchanged, so bind can be called on any screen.
        if (helpBtn != null) {
            helpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(activity, tag);
                }
            });
        }
    }
    
    public static void show(FragmentActivity activity, String tag) {
        HintDialogFragment dlg = HintDialogFragment.newInstance(tag);
        // The fragment-manager tag is derived from the hint tag; for example, "camera" becomes
        // "camera_hint".
        dlg.show(activity.getSupportFragmentManager(), tag + "_hint");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title and applies the hint dialog theme; setStyle has to run before the
        // dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.MelanoomHintDialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hint_dialog, null);
        
        view.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               try {
                   dismiss();
               } catch (NullPointerException e) { }
            }
        });
        
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // Reads the tag stored by newInstance, so the fragment must be created through newInstance
        // rather than the bare constructor.
        pager.setAdapter(new HintsAdapter(getActivity(), getArguments().getString("tag")));
        return view;
    }
}
