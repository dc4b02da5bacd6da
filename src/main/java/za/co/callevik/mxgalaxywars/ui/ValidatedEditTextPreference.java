/*
 * Extends a text preference so that a pluggable validator decides whether the OK button of its
 * dialog is enabled, checking again after every edit of the text. showDialog attaches a text
 * watcher whose afterTextChanged calls updateOkButtonState, which runs the validator on the
 * current text.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class ValidatedEditTextPreference extends EditTextPreference {

    public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * One watcher instance is reused so it can be removed and added back by identity each time the
     * dialog opens.
     */
    private final ValidationWatcher watcher = new ValidationWatcher();
    private Validator validator;

    private class ValidationWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            updateOkButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private void updateOkButtonState() {
        // With no validator set, any input, including empty text, enables OK.
        boolean okButtonEnabled = true;
        if (validator != null) {
            okButtonEnabled = validator.validate(getEditText().getText().toString());
        }
        Dialog dialog = getDialog();
        // Only an AlertDialog exposes the positive button, so for any other dialog, or none, the
        // button state is left unchanged.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(okButtonEnabled);
        }
    }

    /// Public API

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public interface Validator {
        boolean validate(String input);
    }

    // Overrides

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Removing first keeps repeated showings from stacking the same watcher on the edit text.
        // The check runs after super.showDialog because the button exists only once the dialog is
        // shown.
        getEditText().removeTextChangedListener(watcher);
        getEditText().addTextChangedListener(watcher);
        updateOkButtonState();
    }
}
