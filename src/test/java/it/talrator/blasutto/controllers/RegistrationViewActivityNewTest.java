/*
 * Checks the registration screen without any network, each test launching it afresh through
 * RegistrationScreen as the launcher would. The tests cover the rows in order with their labels
 * and colours, the single-choice dialogs for sex and user type, the watcher that shapes the typed
 * birth date, and the link from the terms label. They also cover the order in which register warns
 * about gaps in the form. assertWarning taps register and requires an "Attenzione" alert rather
 * than a progress dialog, so no request is sent.
 */
package it.talrator.blasutto.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The registration screen, started as the launcher starts it: what it shows, its choices and its form's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationViewActivityNewTest {

    RegistrationScreen screen;

    @Test
    public void opensTheFormWithTheStylesLabelsColoursAndRows() {
        screen = RegistrationScreen.launch();

        assertEquals("REGISTRAZIONE", screen.activity.getNavBarTextView().getText().toString());
        List<String> rows = new ArrayList<>();
        // Edit texts are listed by hint and rows by their first child's text, with " (hidden)"
        // added for rows set to GONE; other children are skipped.
        for (int i = 0; i < screen.inner.getChildCount(); i++) {
            View row = screen.inner.getChildAt(i);
            if (row instanceof EditText) {
                rows.add(((EditText) row).getHint().toString());
            } else if (row instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) row;
                rows.add(((TextView) container.getChildAt(0)).getText() + (row.getVisibility() == View.GONE ? " (hidden)" : ""));
            }
        }
        // The profiling row exists but is GONE, so it is listed with " (hidden)".
        assertEquals(List.of("Nome", "Cognome", "Sesso", RegistrationScreen.BIRTH, "Telefono", "Città", "Tipo utente", "Partita IVA",
                "E-mail", "Password", "Conferma password", "Accetto i termini e le condizioni",
                "Desidero ricevere comunicazioni", "Desidero ricevere promozioni personalizzate (hidden)"), rows);
        assertEquals("Seleziona", screen.choice("Sesso"));
        assertEquals(0xFF9E9E9E, screen.field("Nome").getCurrentHintTextColor());

        TextView register = screen.registerButton();
        assertEquals("REGISTRATI", register.getText().toString());
        assertEquals(0xFFFFFFFF, register.getCurrentTextColor());
        // The background holds two shapes: the default state shows the normal colour, and the
        // pressed state selects the pressed shape.
        StateListDrawable background = (StateListDrawable) register.getBackground();
        assertEquals(0xFFC62828, ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor());
        background.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(0xFF8E0000, ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor());
    }

    @Test
    public void sexDialogOffersTheStylesChoicesWithTheCurrentOneChecked() {
        screen = RegistrationScreen.launch();

        screen.row("Sesso").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sesso", shadowOf(dialog).getTitle().toString());
        assertEquals("Maschio", shadowOf(dialog).getItems()[0].toString());
        // Picking item 1 puts its text into the row's second child.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Femmina", screen.choice("Sesso"));

        screen.row("Sesso").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the dialog checks the item picked before, position 1, not the first item.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        // Cancelling leaves the earlier choice in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Femmina", screen.choice("Sesso"));
    }

    @Test
    public void userTypeDialogOffersClienteAndRistoratore() {
        screen = RegistrationScreen.launch();

        screen.row("Tipo utente").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cliente", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Ristoratore", screen.choice("Tipo utente"));
    }

    @Test
    public void dateOfBirthDigitsBecomeARealDate() throws Exception {
        screen = RegistrationScreen.launch();
        EditText birth = screen.field(RegistrationScreen.BIRTH);

        RegistrationScreen.type(birth, "3112");
        // Digits replace the template's letters from the left, so after four digits the year
        // placeholder remains.
        assertEquals("31/12/YYYY", birth.getText().toString());
        RegistrationScreen.type(birth, "1999");
        assertEquals("31/12/1999", birth.getText().toString());

        birth.setText("");
        RegistrationScreen.type(birth, "31021990");
        // Day 31 in February 1990, not a leap year, is lowered to 28.
        assertEquals("28/02/1990", birth.getText().toString());
        birth.setText("");
        RegistrationScreen.type(birth, "15131990");
        // Month 13 is lowered to 12.
        assertEquals("15/12/1990", birth.getText().toString());
        birth.setText("");
        RegistrationScreen.type(birth, "15.021990");
        // The '.' is dropped and the following digits go on filling the template.
        assertEquals("15/02/1990", birth.getText().toString());

        // On the 31st of a month, the watcher's calendar must not spill a short month into the next.
        Object watcher = privateField(screen.activity, "dateOfBirthTextWatcher");
        ((Calendar) privateField(watcher, "cal")).set(2026, Calendar.JANUARY, 31);
        // With the calendar on the 31st, 31041990 must still become 30/04/1990 and not a date in
        // May.
        birth.setText("");
        RegistrationScreen.type(birth, "31041990");
        assertEquals("30/04/1990", birth.getText().toString());

        birth.setText("");
        RegistrationScreen.type(birth, "3");
        // One digit shows as the day's first digit with the rest of the template after it.
        assertEquals("3D/MM/YYYY", birth.getText().toString());
        birth.getText().delete(0, 1);
        // Deleting the only digit clears the field instead of leaving the empty template.
        assertEquals("", birth.getText().toString());
    }

    @Test
    public void termsLabelOpensTheTermsInstanceAsAChild() {
        screen = RegistrationScreen.launch();

        // The label is the row's first child; the tick box is the second, so tapping the label
        // opens the terms without ticking them.
        screen.row("Accetto i termini e le condizioni").getChildAt(0).performClick();
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The address is the page the app's settings give for the terms instance.
        assertEquals("https://www.registration-service.example/terms.html", intent.getDataString());
        assertTrue(intent.getBooleanExtra("isChild", false));
    }

    /**
     * Each tap of register warns only of the first gap in form order, so filling one field at a
     * time walks through every check.
     */
    @Test
    public void registerWarnsOfTheFirstMissingOrWrongFieldInTheFormsOrder() throws Exception {
        screen = RegistrationScreen.launch();

        assertWarning("Inserisci il nome");
        screen.field("Nome").setText("Mario");
        assertWarning("Inserisci il cognome");
        screen.field("Cognome").setText("Rossi");
        assertWarning("Seleziona il sesso");
        screen.pick("Sesso", 0);
        assertWarning("Inserisci la data di nascita");
        EditText birth = screen.field(RegistrationScreen.BIRTH);
        RegistrationScreen.type(birth, "0101");
        // 0101 leaves the field as 01/01/YYYY, which is not a complete date.
        assertWarning("La data di nascita non è valida");

        // The date rule itself, on text that the watcher would have corrected.
        birth.removeTextChangedListener((TextWatcher) privateField(screen.activity, "dateOfBirthTextWatcher"));
        // With the watcher removed, impossible dates reach the check as typed: 31 April, 29
        // February 1991 (not a leap year) and 30 February 1992 are each rejected.
        for (String notADate : new String[]{"31/04/1990", "29/02/1991", "30/02/1992"}) {
            birth.setText(notADate);
            assertWarning("La data di nascita non è valida");
        }
        // 29 February 1992 falls in a leap year, so the warning moves on to the phone.
        birth.setText("29/02/1992");
        assertWarning("Inserisci il numero di telefono");

        screen.field("Telefono").setText("3331234567");
        assertWarning("Inserisci la città");
        screen.field("Città").setText("Udine");
        assertWarning("Selezionare un tipo");
        screen.pick("Tipo utente", 0);
        // For a Cliente the empty tax number is not warned about, and the next warning is the
        // e-mail.
        assertWarning("Inserisci l'indirizzo e-mail");
        screen.field("E-mail").setText("mario.rossi");
        // Text without an @ and a domain fails the e-mail check.
        assertWarning("L'indirizzo e-mail non è valido");
        screen.field("E-mail").setText("mario.rossi@example.com");
        assertWarning("Inserisci la password");
        screen.field("Password").setText("segreta1");
        assertWarning("Conferma la password");
        screen.field("Conferma password").setText("segreta2");
        assertWarning("Le password non coincidono");
        screen.field("Conferma password").setText("segreta1");
        // The last gap is the unticked terms box, whose warning repeats the box's label.
        assertWarning("Accetto i termini e le condizioni");
    }

    // Helpers.

    /** Taps register: the warning shows, and nothing is sent. */
    void assertWarning(String message) {
        screen.registerButton().performClick();
        // Idling runs anything the click posted before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // A progress dialog here means the form passed every check and was sent, which this helper
        // treats as a failure.
        assertFalse("sent instead of warning: " + message, latest instanceof ProgressDialog);
        assertEquals("Attenzione", shadowOf((AlertDialog) latest).getTitle().toString());
        assertEquals(message, shadowOf((AlertDialog) latest).getMessage().toString());
        // Closes the warning before the next tap.
        latest.dismiss();
    }

    static Object privateField(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field inherited from a
        // superclass throws NoSuchFieldException; setAccessible lets a private field be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
