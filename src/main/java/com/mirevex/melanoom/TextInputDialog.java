/*
 * A dialog fragment that asks for one line of text. It takes the title, save-button label and hint
 * as resource ids, and an initial value, from its arguments. Save stays disabled until the trimmed
 * text is non-empty. Pressing save hands the text to the listener and then dismisses the dialog.
 */
package com.mirevex.melanoom;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class TextInputDialog extends DialogFragment {
    private EditText textEdit;
    /**
     * Not kept in the arguments, so it is null after the framework recreates the dialog, unless
     * setListener is called again. With no listener, save only dismisses.
     */
    private Listener listener;
    private Button saveBtn;

    // Buttons listener
    private final View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private final View.OnClickListener onSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onSaveText(TextInputDialog.this, textEdit.getText().toString());
            dismiss();
        }
    };

    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshButtonsState();
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}
    };

    /**
     * Public for the framework, which recreates the dialog with its saved arguments. Other code
     * uses newInstance, which sets the required arguments.
     */
    public TextInputDialog() {
    }

    public static TextInputDialog newInstance(int title, int saveBtnName, int textHint) {
        return newInstance(title, saveBtnName, textHint, null);
    }

    /**
     * A null initial value is stored as an empty string, so onStart never sets null text.
     */
    public static TextInputDialog newInstance(int title, int saveBtnName, int textHint, String initialValue) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("saveBtnName", saveBtnName);
        args.putInt("textHint", textHint);
        args.putString("initialValue", initialValue == null ? "" : initialValue);

        TextInputDialog fragment = new TextInputDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MelanoomDialog);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Needs arguments, so only works on instances made by newInstance. It takes effect at the next
     * onStart, which is where the text is read.
     */
    public void setInitialValue(String value) {
        getArguments().putString("initialValue", value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_input_dialog, null);

        view.findViewById(R.id.cancel).setOnClickListener(onCancelClicked);

        saveBtn = (Button)view.findViewById(R.id.save);
        saveBtn.setText(getArguments().getInt("saveBtnName"));
        saveBtn.setOnClickListener(onSaveClicked);

        textEdit = (EditText)view.findViewById(R.id.text);
        textEdit.addTextChangedListener(nameTextWatcher);
        textEdit.setHint(getArguments().getInt("textHint"));

        // The title is read from a resource id in the arguments.
        getDialog().setTitle(getArguments().getInt("title"));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset from the arguments on every start. The setText also triggers the watcher, which
        // sets the save button's state. selectAll means typing replaces the initial text.
        textEdit.setText(getArguments().getString("initialValue"));
        textEdit.selectAll();

        // Asks for the soft keyboard to be shown while the dialog is open.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void refreshButtonsState() {
        // Whitespace-only text also disables save, for example "  " trims to an empty string.
        saveBtn.setEnabled(textEdit.getText().toString().trim().length() > 0);
    }

    public static interface Listener {
        void onSaveText(TextInputDialog dialog, String value);
    }
}
