/*
 * Collects a name, a subject, an optional phone number and a message, checks the required fields
 * and hands the result to an email app through a send intent. The subject is chosen in a picker
 * dialog rather than typed, and confirming the dialog moves focus on to the phone field. A field
 * shown with the error background goes back to grey when the user performs an editor action on it,
 * or, for the subject, when a subject is picked. The four input fields are looked up in
 * onCreateView, before the send button or the dialog can use them.
 */
package com.ixtabex.consumer.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixtabex.main.R;

public class ContactFragment extends Fragment implements TextView.OnEditorActionListener {

    public static final int EMAIL_REQUEST_CODE = 1;

    private EditText mNameInput;
    private EditText mSubjectInput;
    private EditText mPhoneInput;
    private EditText mMessageInput;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        Button button = view.findViewById(R.id.contact_send_button);
        mNameInput = view.findViewById(R.id.contact_name_input);
        mSubjectInput = view.findViewById(R.id.contact_subject_input);
        mPhoneInput = view.findViewById(R.id.contact_phone_input);
        mMessageInput = view.findViewById(R.id.contact_message_input);

        button.setOnClickListener(v -> sendEmail());
        mNameInput.setOnEditorActionListener(this);
        mSubjectInput.setOnEditorActionListener(this);
        mPhoneInput.setOnEditorActionListener(this);
        mMessageInput.setOnEditorActionListener(this);

        // Opening the picker on focus handles the first tap, which only gives the field focus. The
        // click listener below handles later taps, once the field already has focus.
        mSubjectInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showPickerDialog();
            }
        });
        mSubjectInput.setOnClickListener(v -> showPickerDialog());

        // Keeps the soft keyboard hidden when the screen opens, so no field brings it up on entry.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return view;
    }

    private void showPickerDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View picker = View.inflate(getContext(), R.layout.dialog_picker, null);
        NumberPicker numberPicker = picker.findViewById(R.id.picker);
        String[] subjects = getResources().getStringArray(R.array.contact_subjects);

        // The range 0 to 2 gives three choices, so only the first three subject strings can be
        // picked. The chosen index maps straight into subjects.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(2);
        numberPicker.setDisplayedValues(subjects);

        builder.setView(picker);
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
        builder.setPositiveButton(R.string.contact_button_done, (dialogInterface, which) -> {
            // Clears any error background left by a failed send before writing in the chosen
            // subject.
            mSubjectInput.setBackgroundResource(R.drawable.rounded_edit_text_grey);
            mSubjectInput.setText(subjects[numberPicker.getValue()]);
            mPhoneInput.requestFocus();
            dialogInterface.dismiss();
        });
        builder.create().show();
    }

    private void showAlert(int message) {
        new AlertDialog.Builder(getContext())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setMessage(message).create().show();
    }

    private void sendEmail() {

        // Every check runs even after an earlier one fails, so all empty required fields are
        // marked at once. The phone field is optional and is never flagged.
        boolean error = false;

        if (TextUtils.isEmpty(mNameInput.getText())) {
            mNameInput.setBackgroundResource(R.drawable.rounded_edit_text_error);
            error = true;
        }
        if (TextUtils.isEmpty(mSubjectInput.getText())) {
            mSubjectInput.setBackgroundResource(R.drawable.rounded_edit_text_error);
            error = true;
        }
        if (TextUtils.isEmpty(mMessageInput.getText())) {
            mMessageInput.setBackgroundResource(R.drawable.rounded_edit_text_error);
            error = true;
        }

        if (error) {
            showAlert(R.string.contact_alert_input_missing);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubjectInput.getText().toString());

        StringBuilder emailMessage = new StringBuilder();

        // The " *" in the name hint is replaced with ": ", so a hint such as "Name *" becomes the
        // label "Name: " in the body.
        emailMessage.append(getString(R.string.contact_name_hint).replace(" *", ": "));
        emailMessage.append(mNameInput.getText());
        emailMessage.append('\n');

        if (!TextUtils.isEmpty(mPhoneInput.getText())) {
            emailMessage.append(getString(R.string.contact_phone_hint));
            emailMessage.append(": ");
            emailMessage.append(mPhoneInput.getText());
            emailMessage.append('\n');
        }

        // A blank line separates the header lines from the user's message.
        emailMessage.append('\n');
        emailMessage.append(mMessageInput.getText());

        intent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());
        // If no app accepts the intent, the user gets an alert instead of a crash.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.contact_alert_email_title)));
        } catch (ActivityNotFoundException e) {
            showAlert(R.string.contact_alert_email_unable);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // An editor action on a field resets its error background to grey. Returning false lets
        // the default action, such as moving to the next field, still run.
        textView.setBackgroundResource(R.drawable.rounded_edit_text_grey);
        return false;
    }
}
