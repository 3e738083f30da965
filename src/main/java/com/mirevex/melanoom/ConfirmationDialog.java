package com.mirevex.melanoom;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows dialog prompting user's confirmation.
 */
public class ConfirmationDialog extends DialogFragment {
    /**
     * The listener is not kept in the arguments. After the fragment is recreated it is null, and
     * confirming only dismisses the dialog.
     */
    private Listener listener;

    public ConfirmationDialog() {

    }

    /**
     * Callback that gets executed when user selects option in the dialog.
     */
    public interface Listener {
        /**
         * Gets executed when use pressed confirm button.
         */
        void onConfirmed(ConfirmationDialog dialog);
    }

    /**
     * Constructs a new instance of the dialog that would prompt for user's confirmation.
     * @param title Resource id of the text for the prompt dialog title.
     * @param confirmBtnName Resource id of the text for the confirm button.
     * @param message Message to display on the prompt dialog.
     * @return An initialized instance, ready to use.
     */
    public static ConfirmationDialog newInstance(int title, int confirmBtnName, String message) {
        // title and confirmBtnName are string resource ids, resolved in onCreateView. message is
        // shown as given.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("confirmBtnName", confirmBtnName);
        args.putString("message", message);

        ConfirmationDialog f = new ConfirmationDialog();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.MelanoomDialog);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private final View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private final View.OnClickListener onConfirmClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener runs before dismiss(), while the dialog is still showing.
            if (listener != null) {
                listener.onConfirmed(ConfirmationDialog.this);
            }
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, since the dialog window hosts the view.
        View view = inflater.inflate(R.layout.confirmation_dialog, null);

        view.findViewById(R.id.cancel).setOnClickListener(onCancelClicked);
        Button confirmBtn = (Button)view.findViewById(R.id.confirm);
        confirmBtn.setText(getArguments().getInt("confirmBtnName"));
        confirmBtn.setOnClickListener(onConfirmClicked);

        TextView messageView = (TextView)view.findViewById(R.id.text);
        messageView.setText(getArguments().getString("message"));

        getDialog().setTitle(getArguments().getInt("title"));

        return view;
    }
}
