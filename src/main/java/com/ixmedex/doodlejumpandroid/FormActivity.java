/*
 * An activity that edits a support request. It fills its fields from the launching intent only on
 * first creation. Send maps the checked radio button back to a category index and returns the
 * edited fields. The statistics extras it was started with are returned unchanged.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dormetix.doodlejumpmod.R;

/**
 * The support form that AndroidSupportManager.showSupportPopup opens (request 1001). The fields
 * start with the cached name, e-mail, message and category; Send finishes with RESULT_OK and the
 * fields plus the INVENTORY, NUMBEROFSESSIONS, NUMBEROFACHIEVEMENTS and TOTALPLAYTIME extras it
 * was given. Back finishes with RESULT_CANCELED.
 */
public class FormActivity extends Activity
{
    // CATEGORY: 0 bugs, 1 suggestions, 2 complains, 3 none selected
    private static final int[] CATEGORY_BUTTONS = { R.id.form_category_bugs, R.id.form_category_suggestions, R.id.form_category_complains };
    /**
     * Equals CATEGORY_BUTTONS.length, so it is the one index that selects no button on either side
     * of the form.
     */
    private static final int NO_CATEGORY = 3;

    private EditText nameField;
    private EditText emailField;
    private EditText messageField;
    private RadioGroup categoryGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_view);

        nameField = (EditText) findViewById(R.id.form_name);
        emailField = (EditText) findViewById(R.id.form_email);
        messageField = (EditText) findViewById(R.id.form_message);
        categoryGroup = (RadioGroup) findViewById(R.id.form_category);

        // On recreation the views keep their own restored text and checked button, and the intent
        // would overwrite the user's edits.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            nameField.setText(intent.getStringExtra("NAME"));
            emailField.setText(intent.getStringExtra("EMAIL"));
            messageField.setText(intent.getStringExtra("MESSAGE"));
            // A missing extra gives 3, which fails the range check, and so do negative values or
            // any other value of 3 or more; all of these leave every button unchecked.
            int category = intent.getIntExtra("CATEGORY", NO_CATEGORY);
            if (category >= 0 && category < CATEGORY_BUTTONS.length)
                categoryGroup.check(CATEGORY_BUTTONS[category]);
        }

        findViewById(R.id.form_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send();
            }
        });
    }

    private void send()
    {
        int category = NO_CATEGORY;
        // With nothing checked getCheckedRadioButtonId returns -1, which matches no entry, so the
        // category stays 3.
        for (int i = 0; i < CATEGORY_BUTTONS.length; i++)
        {
            if (categoryGroup.getCheckedRadioButtonId() == CATEGORY_BUTTONS[i])
                category = i;
        }

        Intent given = getIntent();
        Intent result = new Intent();
        result.putExtra("NAME", nameField.getText().toString());
        result.putExtra("EMAIL", emailField.getText().toString());
        result.putExtra("MESSAGE", messageField.getText().toString());
        result.putExtra("CATEGORY", category);
        // These extras are copied back unchanged, so the receiver of the result gets them without
        // keeping the original intent. Missing ints come back as 0 and a missing inventory as
        // null.
        result.putExtra("INVENTORY", given.getStringExtra("INVENTORY"));
        result.putExtra("NUMBEROFSESSIONS", given.getIntExtra("NUMBEROFSESSIONS", 0));
        result.putExtra("NUMBEROFACHIEVEMENTS", given.getIntExtra("NUMBEROFACHIEVEMENTS", 0));
        result.putExtra("TOTALPLAYTIME", given.getIntExtra("TOTALPLAYTIME", 0));
        // MainActivity forwards only RESULT_OK with non-null data for request 1001; Back, which
        // skips send, is dropped there.
        setResult(RESULT_OK, result);
        finish();
    }
}
