/*
 * Runs a short questionnaire. onCreate inflates one row per ITEMS entry, each with a question
 * label and a spinner of answers, and keeps the spinners and rows in two parallel arrays indexed
 * like ITEMS. refreshEnquiry shows either row 5 or row 6, depending on the answer in row 4.
 * Tapping send builds a plain-text Q/A report from the visible rows plus any notes and hands it to
 * FeedbackService as an enquiry. It then shows a thank-you dialog whose button closes the
 * activity.
 */
package com.mirevex.melanoom.info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;
import com.mirevex.melanoom.StyleHelper;

public class EnquiryActivity extends FragmentActivity {
    /**
     * Order matters here: refreshEnquiry addresses rows by index 4, 5 and 6, so inserting or
     * moving entries changes which question drives the branching.
     */
    private static Item[] ITEMS = new Item[] {
        new Item(R.string.enquiry_question1, R.array.enquiry_answers1),
        new Item(R.string.enquiry_question2, R.array.enquiry_answers2),
        new Item(R.string.enquiry_question3, R.array.enquiry_answers3),
        new Item(R.string.enquiry_question4, R.array.enquiry_answers4),
        new Item(R.string.enquiry_question4_5, R.array.enquiry_answers4_5),
        new Item(R.string.enquiry_question5, R.array.enquiry_answers5),
        new Item(R.string.enquiry_question6, R.array.enquiry_answers6),
        new Item(R.string.enquiry_question7, R.array.enquiry_answers7),
        new Item(R.string.enquiry_question8, R.array.enquiry_answers8),
    };
    
    /**
     * Filled in onCreate with one slot per ITEMS entry, and answers[i] always belongs to the row
     * in itemViews[i].
     */
    private Spinner[] answers;
    private View[] itemViews;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enquiry_screen);
        StyleHelper.run(this);
        MoreActivity.initTitleButtons(this);
        
        ViewGroup itemContainer = (ViewGroup) findViewById(R.id.item_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        answers = new Spinner[ITEMS.length];
        itemViews = new View[ITEMS.length];
        
        for (int i = 0; i < ITEMS.length; i++) {
            View itemView = inflater.inflate(R.layout.enquiry_item, null);
            TextView question = (TextView) itemView.findViewById(R.id.question);
            question.setText(ITEMS[i].question);
            
            Spinner spinner = (Spinner) itemView.findViewById(R.id.spinner);
            String[] options = getResources().getStringArray(ITEMS[i].answers);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            
            itemContainer.addView(itemView);
            
            answers[i] = spinner;
            itemViews[i] = itemView;
        }
        
        // Runs once before the listener is attached, so the visibility of rows 5 and 6 matches the
        // spinner's default first selection.
        refreshEnquiry();
        // Only row 4's spinner triggers a refresh; answers in other rows never change visibility.
        answers[4].setOnItemSelectedListener(refreshHandler);
        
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
        TextView notes = (TextView) findViewById(R.id.notes);
        
        StringBuilder text = new StringBuilder();
        
        // Hidden rows are skipped, so the report holds only the branch the user saw; for example,
        // choosing the first option in row 4 includes row 5 and omits row 6.
        for (int i = 0; i < itemViews.length; i++) {
            if (itemViews[i].getVisibility() == View.VISIBLE) {
                // Separates blocks with a blank line, giving for example
                // "Q:a\r\nA:b\r\n\r\nQ:c\r\nA:d\r\n".
                if (i > 0) {
                    text.append("\r\n");
                }
                
                text.append("Q:").append(getString(ITEMS[i].question)).append("\r\n");
                text.append("A:").append(answers[i].getSelectedItem()).append("\r\n");
            }
        }
        
        if (notes.getText().length() > 0) {
            text.append("\r\nNotes:\r\n");
            text.append(notes.getText().toString());
        }
        
        // No email extra is added, so getStringExtra in FeedbackService returns null for it.
        Intent intent = new Intent(getApplicationContext(), FeedbackService.class);
        intent.putExtra(FeedbackService.EXTRA_APP_ID, getString(R.string.enquiry_app_id));
        intent.putExtra(FeedbackService.EXTRA_IS_ENQUIRY, true);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startService(intent);
    }
    
    private final AdapterView.OnItemSelectedListener refreshHandler = new AdapterView.OnItemSelectedListener() {
        @Override public void onNothingSelected(AdapterView<?> parent) { }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            refreshEnquiry();
        }
    };
    
    private void refreshEnquiry() {
        // Position 0 is the first entry of enquiry_answers4_5. Selecting it shows row 5 and hides
        // row 6, and any other choice does the reverse; GONE also frees the hidden row's layout
        // space.
        boolean yesOn5 = answers[4].getSelectedItemPosition() == 0;
        itemViews[5].setVisibility(yesOn5 ? View.VISIBLE : View.GONE);
        itemViews[6].setVisibility(!yesOn5 ? View.VISIBLE : View.GONE);
    }
    
    private View.OnClickListener onSendClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The service is started before the dialog appears, so the report is sent even if the
            // user never dismisses it.
            send();
            
            new AlertDialog.Builder(EnquiryActivity.this)
                    .setMessage(R.string.enquiry_thanks)
                    .setPositiveButton(R.string.dismiss, onThanksDismissed)
                    .show();
        }
    }; 
    
    /**
     * Closes the dialog first and then finishes the activity.
     */
    private final DialogInterface.OnClickListener onThanksDismissed = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };
    
    /**
     * Holds resource ids only: a string id for the question text and a string-array id for the
     * spinner options.
     */
    private static class Item {
        public int question;
        public int answers;
        
        public Item(int question, int answers) {
            this.question = question;
            this.answers = answers;
        }
    }
}
