/*
 * Drives the registration form end to end against an HTTPS registration server that each test
 * starts from a keystore and stops afterwards. fillIn launches a fresh screen and fills every row,
 * and a tap on register shows a progress dialog while the request runs on another thread.
 * awaitOutcome then idles the main looper until that dialog is gone and an alert has replaced it.
 * Each test checks the alert's title and message, and the first also checks the record the server
 * stored and the result the screen returns.
 */
package it.talrator.blasutto.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import registration.RegistrationServer;

/**
 * Registering from the screen against the registration server's stand-in (stubs/), which the test JVM's settings
 * point the app's URL at, and each outcome's alert.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRequestTest {

    /**
     * The keystore and its password serve both the per-test server and the second server started
     * in failedRegistrationsShowTheFailure, so both present the same certificate.
     */
    static final String KEYSTORE = "stubs/registration-service.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    RegistrationServer server;
    /**
     * Replaced by every fillIn call, which launches a new activity; the server and what it stored
     * live on for the whole test.
     */
    RegistrationScreen screen;

    @Before
    public void startServer() throws Exception {
        server = RegistrationServer.start(KEYSTORE, PASSWORD);
    }

    /**
     * Frees the server's address so the next test's server can listen on it.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs under the Italian resource qualifier; the record checked below carries ccode "it".
     */
    @Test
    @Config(qualifiers = "it")
    public void registersANewUserAndEndsTheScreenWithItsCredentials() throws Exception {
        fillIn("mario.rossi@example.com", "Cliente", "");
        screen.registerButton().performClick();
        // The progress dialog is the latest dialog right after the click, which shows the form
        // passed its checks and the request started, since a failed check shows an AlertDialog
        // instead.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        AlertDialog alert = awaitOutcome();
        assertEquals("Registrazione completata: ora puoi accedere con la tua e-mail e la tua password.",
                shadowOf(alert).getMessage().toString());
        // The server keeps the submitted form keyed by e-mail. The birth date typed as 31121990
        // arrives as 1990-12-31, pwd and pwd_confirm carry a 32-hex-digit digest rather than the
        // typed password, the Cliente role sends an empty tax_number, and newsletter and profiling
        // keep the values the form opened with, since fillIn ticks only the terms.
        assertEquals(Map.ofEntries(Map.entry("name", "Mario"), Map.entry("surname", "Rossi"), Map.entry("city", "Udine"),
                Map.entry("sex_option", "M"), Map.entry("sex", "M"), Map.entry("role", "Cliente"), Map.entry("tax_number", ""),
                Map.entry("usr", "mario.rossi@example.com"), Map.entry("bdate", "1990-12-31"), Map.entry("mobile", "3331234567"),
                Map.entry("pwd", "ac279d54dc4061336cc664676e37abc3"), Map.entry("pwd_confirm", "ac279d54dc4061336cc664676e37abc3"),
                Map.entry("appid", "blasutto"), Map.entry("client", "mobile"), Map.entry("terms_condition", "1"),
                Map.entry("newsletter", "1"), Map.entry("profiling", "0"), Map.entry("request_type", "system_register"),
                Map.entry("ccode", "it")), server.user("mario.rossi@example.com"));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posted, so the finish and the result are recorded
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        Intent result = shadowOf(screen.activity).getResultIntent();
        assertEquals("mario.rossi@example.com", result.getStringExtra("usr"));
        // The result hands back the password as typed, not the digest sent to the server.
        assertEquals("segreta1", result.getStringExtra("pwd"));
    }

    /**
     * All three registrations hit the same server in turn: the first e-mail is accepted, the same
     * e-mail again is refused as already registered, and a Ristoratore with an empty tax number is
     * refused as unacceptable data.
     */
    @Test
    public void refusedRegistrationsShowTheServersReason() throws Exception {
        fillIn("mario.rossi@example.com", "Cliente", "");
        assertOutcome(null, "Registrazione completata: ora puoi accedere con la tua e-mail e la tua password.");
        fillIn("mario.rossi@example.com", "Cliente", "");
        assertOutcome("Errore", "Questo indirizzo e-mail è già registrato");
        fillIn("trattoria@example.com", "Ristoratore", "");
        assertOutcome("Errore", "Dati non accettati: controlla i campi, le password, l'accettazione dei termini e, per i ristoratori, la Partita IVA di 11 cifre");
    }

    @Test
    public void failedRegistrationsShowTheFailure() throws Exception {
        String failed = "Registrazione non riuscita. Controlla la connessione e riprova.";
        // With no server listening, the connection fails and the screen shows the generic failure
        // message.
        server.stop();
        fillIn("mario.rossi@example.com", "Cliente", "");
        assertOutcome("Errore", failed);

        // Another server on the same address, whose answer each case sets.
        String[] answer = new String[2];
        // The second server is bound with the same keystore; its context is added before start so
        // no request arrives without a handler.
        HttpsServer other = RegistrationServer.listen(KEYSTORE, PASSWORD);
        other.createContext("/", exchange -> {
            // answer is read on each request, so the loop below can change the status and body
            // between cases.
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            // Each case is status, body, expected message: a 200 whose JSON reports code 500 gets
            // the server-error text, a 200 with a non-JSON body gets the generic failure, and a
            // 503 gets the generic failure even with a JSON body that reports 200.
            String[][] cases = {
                    {"200", "{\"code\":\"500\"}", "Si è verificato un errore durante la registrazione. Riprova più tardi."},
                    {"200", "<html>Service unavailable</html>", failed},
                    {"503", "{\"code\":\"200\"}", failed},
            };
            for (String[] c : cases) {
                answer[0] = c[0];
                answer[1] = c[1];
                fillIn("mario.rossi@example.com", "Cliente", "");
                assertOutcome("Errore", c[2]);
            }
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            other.stop(0);
        }
    }

    // Helpers.

    /** Opens the screen and fills in the whole form, the terms ticked. */
    void fillIn(String email, String role, String taxNumber) {
        screen = RegistrationScreen.launch();
        screen.field("Nome").setText("Mario");
        screen.field("Cognome").setText("Rossi");
        screen.pick("Sesso", 0);
        // Typing key by key lets the date watcher turn 31121990 into 31/12/1990 as the keyboard
        // would.
        RegistrationScreen.type(screen.field(RegistrationScreen.BIRTH), "31121990");
        screen.field("Telefono").setText("3331234567");
        screen.field("Città").setText("Udine");
        // Item 0 of the user-type dialog is Cliente and item 1 is Ristoratore.
        screen.pick("Tipo utente", "Cliente".equals(role) ? 0 : 1);
        screen.field("Partita IVA").setText(taxNumber);
        screen.field("E-mail").setText(email);
        screen.field("Password").setText("segreta1");
        screen.field("Conferma password").setText("segreta1");
        ((CheckBox) screen.row("Accetto i termini e le condizioni").getChildAt(1)).setChecked(true);
    }

    /** Taps register: the form is sent, then the outcome's alert shows. */
    void assertOutcome(String title, String message) throws Exception {
        screen.registerButton().performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog alert = awaitOutcome();
        // A null title skips the title check, which the success case uses.
        assertEquals(title, title == null ? null : shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // Closes the alert before the next round launches a fresh screen.
        alert.dismiss();
    }

    /** Waits for the request's end: the progress dialog gone and an alert shown in its place. */
    static AlertDialog awaitOutcome() throws InterruptedException {
        // 200 rounds with a 50 ms sleep each cap the wait at 10 s, the time named in the failure
        // message.
        for (int tries = 0; tries < 200; tries++) {
            // Idling runs the main-thread work the request thread posted, such as hiding the
            // progress dialog and showing the alert.
            shadowOf(Looper.getMainLooper()).idle();
            boolean progressShown = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Any progress dialog still showing among the shown dialogs keeps the loop
                // waiting.
                progressShown |= dialog instanceof ProgressDialog && dialog.isShowing();
            }
            // Right after the click the latest dialog is the progress dialog; the loop ends only
            // once a newer dialog has taken its place and no progress dialog is still showing.
            if (!progressShown && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the request did not end in 10 s");
    }
}
