package it.talrator.blasutto.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.talrator.blasutto.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The registration screen in a test, started as the launcher starts it, and its rows found by their labels.
 */
class RegistrationScreen {

    static final String BIRTH = "Data di nascita (GG/MM/AAAA)";

    final RegistrationViewActivityNew activity;
    final LinearLayout inner;

    private RegistrationScreen(RegistrationViewActivityNew activity) {
        this.activity = activity;
        this.inner = activity.findViewById(R.id.inner);
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    static RegistrationScreen launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(RegistrationViewActivityNew.class.getName(), launcher.getComponent().getClassName());
        return new RegistrationScreen(Robolectric.buildActivity(RegistrationViewActivityNew.class, launcher).setup().get());
    }

    EditText field(String hint) {
        for (int i = 0; i < inner.getChildCount(); i++) {
            View row = inner.getChildAt(i);
            if (row instanceof EditText && hint.contentEquals(((EditText) row).getHint())) {
                return (EditText) row;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /** The row of a choice or a tick box, by its label. */
    LinearLayout row(String label) {
        for (int i = 0; i < inner.getChildCount(); i++) {
            View row = inner.getChildAt(i);
            if (row instanceof LinearLayout && label.contentEquals(((TextView) ((LinearLayout) row).getChildAt(0)).getText())) {
                return (LinearLayout) row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    String choice(String label) {
        return ((TextView) row(label).getChildAt(1)).getText().toString();
    }

    /** Taps the row of a choice and picks an item of its dialog. */
    void pick(String label, int item) {
        row(label).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    TextView registerButton() {
        return (TextView) ((LinearLayout) activity.findViewById(R.id.register_container)).getChildAt(0);
    }

    /** Types the text where the cursor is, a key at a time. */
    static void type(EditText editText, String text) {
        for (char key : text.toCharArray()) {
            editText.getText().insert(editText.getSelectionStart(), String.valueOf(key));
        }
    }
}
