/*
 * Covers MainActivity's login. A successful login fills GlobalConstant and starts Fooldal, and the
 * remember checkbox lets a later launch log in on its own. The tests also cover input checks,
 * refusal by the server, a missing server or network, the one-time notice for an incoming
 * transfer, and the update notice when the server reports a newer version. Each test starts from
 * the freshly seeded PaymentServer, so ids and balances begin the same every time.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.PaymentServer;

public class LoginTest extends StandInTest {

    private final NotificationManager notifications =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void loginOpensMainScreenAndRemembersThePartner() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.emailcim, "bela@braronex.hu");
        type(main, R.id.jelszo, "bela123");
        // Ticking the checkbox before logging in makes the next launch log in without the form.
        main.findViewById(R.id.megj_check).performClick();
        assertEquals("Sikeres beléptetés", clickForToast(main, R.id.login));
        assertEquals(Fooldal.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", GlobalConstant._partner_id);
        assertEquals("Nagy Béla", GlobalConstant._partner_nev);
        assertEquals("5000", GlobalConstant._akt_egyenleg);

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // That automatic login is asynchronous, so the test waits until the new MainActivity has
        // started something.
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(Fooldal.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        // A second click unticks the box; after this login a fresh launch shows it unchecked, so
        // the remembered login is dropped.
        next.findViewById(R.id.megj_check).performClick();
        assertEquals("Sikeres beléptetés", clickForToast(next, R.id.login));
        MainActivity unticked = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((CheckBox) unticked.findViewById(R.id.megj_check)).isChecked());
    }

    @Test
    public void loginRefusesWrongInput() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText email = main.findViewById(R.id.emailcim);
        EditText jelszo = main.findViewById(R.id.jelszo);
        // Each click stops at the first failing check, in this order: blank email, malformed
        // email, blank password.
        main.findViewById(R.id.login).performClick();
        assertEquals(main.getString(R.string.emial_blank), email.getError().toString());
        email.setText("anna.braronex.hu");
        main.findViewById(R.id.login).performClick();
        assertEquals(main.getString(R.string.emial_wrong), email.getError().toString());
        email.setText("anna@braronex.hu");
        main.findViewById(R.id.login).performClick();
        assertEquals(main.getString(R.string.password_blank), jelszo.getError().toString());
        jelszo.setText("rossz");
        assertEquals("Hibás e-mail cím vagy jelszó", clickForToast(main, R.id.login));
        // Another address form is refused the same way, and no refused attempt starts an activity.
        email.setText("Anna@Posta-2.braronex.hu");
        assertEquals("Hibás e-mail cím vagy jelszó", clickForToast(main, R.id.login));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginTellsWhenServerOrNetworkIsMissing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.emailcim, "anna@braronex.hu");
        type(main, R.id.jelszo, "anna123");
        // A stopped server and a missing network give two different messages.
        server.stop();
        assertEquals(main.getString(R.string.not_connect), clickForToast(main, R.id.login));
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(main.getString(R.string.not_internet), clickForToast(main, R.id.login));
    }

    @Test
    public void incomingTransferIsNoticedOnce() {
        login("anna@braronex.hu", "anna123");
        // The first account sends 700 to the second account's phone number. The second account's
        // next login finds the incoming transfer and posts exactly one notification.
        transfer("06302222222", "700");
        login("bela@braronex.hu", "bela123");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // Tapping the notice reopens MainActivity with the transfer's id, which ends up in
        // utalas_vasarlas_id; the first transfer on the seeded server has id 1.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(1, (int) reopened.utalas_vasarlas_id);

        // After the notice is cleared, logging in again posts nothing, so each transfer is
        // announced once.
        notifications.cancelAll();
        login("bela@braronex.hu", "bela123");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void olderAppIsToldOfTheUpdate() throws Exception {
        server.stop();
        // A server reporting version 32, above the default 31, makes login post an update notice
        // on channel 1. Its tap opens the download link with ACTION_VIEW, and login starts no
        // screen.
        server = new PaymentServer(PORT, 32, "http://127.0.0.1/braronex-32.apk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.emailcim, "anna@braronex.hu");
        type(main, R.id.jelszo, "anna123");
        main.findViewById(R.id.login).performClick();
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(App.CHANNEL_1_ID, notice.getChannelId());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://127.0.0.1/braronex-32.apk", tap.getDataString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
