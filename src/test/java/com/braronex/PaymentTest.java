/*
 * Covers the payment flows between screens. Azonositas shows a QR code and polls until a purchase
 * waits for it, and Elfogadas accepts a scanned buyer code. Eladas creates a sale whose code the
 * buyer scans in Vasarlas, where the purchase is accepted or rejected, and Utalas sends money by
 * phone number. Scanning is simulated by answering the screen's scanner request with a SCAN_RESULT
 * extra, and QR codes are read back from the shown bitmap. Balances are checked by logging in
 * again and reading GlobalConstant, then traced against the seeded starting amounts.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.PaymentServer;

public class PaymentTest extends StandInTest {

    /**
     * Logging in again makes the server refresh GlobalConstant._akt_egyenleg, so its value is the
     * current balance.
     */
    private static String balance(String email, String jelszo) {
        login(email, jelszo);
        return GlobalConstant._akt_egyenleg;
    }

    /** Elfogadas as the seller: scans the buyer's code, shows the buyer and asks for the amount. */
    private static String accept(Elfogadas elfogadas, String buyerCode) {
        scan(elfogadas, buyerCode);
        // The buyer's picture appears only once the scanned code has been resolved, so the amount
        // is typed after that.
        waitFor(() -> ((ImageView) elfogadas.findViewById(R.id.kepView)).getDrawable() != null);
        type(elfogadas, R.id.osszeg, "300");
        type(elfogadas, R.id.leiras, "Ebéd");
        return clickForToast(elfogadas, R.id.elkuld_button);
    }

    /** Vasarlas of the buyer (Nagy Béla) with the scanned sale shown. */
    private static Vasarlas scanAsBuyer(String code) {
        login("bela@braronex.hu", "bela123");
        Vasarlas vasarlas = Robolectric.buildActivity(Vasarlas.class).setup().get();
        scan(vasarlas, code);
        waitFor(() -> ((TextView) vasarlas.findViewById(R.id.osszeg)).getText().length() > 0);
        return vasarlas;
    }

    @Test
    public void identityQrPollEndsOncePurchaseWaits() throws Exception {
        login("bela@braronex.hu", "bela123");
        Azonositas azonositas = Robolectric.buildActivity(Azonositas.class).setup().get();
        assertEquals("Azonosítás", ((TextView) azonositas.findViewById(R.id.title)).getText().toString());
        String code = qr(azonositas);
        // Two virtual seconds of polling with no waiting purchase must leave the screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(azonositas.isFinishing());

        // The seller accepts the shown code. Logging back in as the buyer puts the buyer's partner
        // back into GlobalConstant before the poll runs again.
        login("anna@braronex.hu", "anna123");
        accept(Robolectric.buildActivity(Elfogadas.class).setup().get(), code);
        login("bela@braronex.hu", "bela123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(azonositas::isFinishing);
        // Once a purchase waits, the poll closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(azonositas).getResultCode());
    }

    @Test
    public void identityQrPollLeavesScreenFreeAndEndsWithIt() throws Exception {
        login("bela@braronex.hu", "bela123");
        server.stop();
        // A plain socket on the server port accepts one connection and holds it silent for three
        // seconds, so the first poll request hangs.
        ServerSocket slow = new ServerSocket(PORT);
        new Thread(() -> {
            try (ServerSocket s = slow; Socket answer = s.accept()) {
                Thread.sleep(3000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        int shown = ShadowToast.shownToastCount();
        long start = System.currentTimeMillis();
        Azonositas waiting = Robolectric.buildActivity(Azonositas.class).setup().get();
        // Creating the screen has to return in under two seconds, so the hanging request must not
        // block the main thread.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // When the held connection closes without an answer, the screen shows the connection
        // error.
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(waiting.getString(R.string.not_connect), ShadowToast.getTextOfLatestToast());

        // A second Azonositas is destroyed at once, and then the network is removed. Four virtual
        // seconds must bring no toast beyond the earlier one, so neither screen's poll goes on
        // reporting.
        server = new PaymentServer(PORT, 31, "http://127.0.0.1/braronex.apk");
        ActivityController<Azonositas> azonositas = Robolectric.buildActivity(Azonositas.class).setup();
        azonositas.pause().stop().destroy();
        shadowOf((ConnectivityManager) waiting.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void saleShowsTransactionCode() throws Exception {
        Fooldal fooldal = open(login("anna@braronex.hu", "anna123"), Fooldal.class);
        fooldal.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.eladas).performClick();
        Intent toEladas = shadowOf(fooldal).getNextStartedActivity();
        Eladas eladas = sell(toEladas, "500", "Kávé");
        // The first sale on the seeded server gets id 1, which comes back in the vasarlas_id
        // extra.
        assertEquals("1", shadowOf(eladas).getResultIntent().getStringExtra("vasarlas_id"));

        // Handing Eladas's result back to Fooldal makes it start Azonositas for that sale.
        shadowOf(fooldal).receiveResult(toEladas, shadowOf(eladas).getResultCode(), shadowOf(eladas).getResultIntent());
        Azonositas azonositas = open(fooldal, Azonositas.class);
        assertEquals("Tranzakció azonosító", ((TextView) azonositas.findViewById(R.id.title)).getText().toString());
        String nap = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The sale code is MD5_Hash of three parts joined: the day as yyyyMMdd, MD5_Hash of the id
        // followed by the day, and the id. With id 1 the test rebuilds it from today's date.
        assertEquals(Azonositas.MD5_Hash(nap + Azonositas.MD5_Hash("1" + nap) + "1"), qr(azonositas));
    }

    @Test
    public void acceptedPurchaseMovesAmountToSeller() throws Exception {
        login("anna@braronex.hu", "anna123");
        String code = sale("500", "Kávé");
        Vasarlas vasarlas = scanAsBuyer(code);
        assertEquals("500", ((TextView) vasarlas.findViewById(R.id.osszeg)).getText().toString());
        assertEquals("Kávé", ((TextView) vasarlas.findViewById(R.id.leiras)).getText().toString());
        assertNotNull(((ImageView) vasarlas.findViewById(R.id.kepView)).getDrawable());
        vasarlas.findViewById(R.id.elkuld_button).performClick();
        waitFor(vasarlas::isFinishing);
        // 500 moves from the buyer's 5000 to the seller's 10000.
        assertEquals("4500", balance("bela@braronex.hu", "bela123"));
        assertEquals("10500", balance("anna@braronex.hu", "anna123"));
    }

    @Test
    public void saleOfSellerWithoutPictureIsShown() throws Exception {
        login("denes@braronex.hu", "denes123");
        Vasarlas vasarlas = scanAsBuyer(sale("300", "Tea"));
        assertEquals("Tea", ((TextView) vasarlas.findViewById(R.id.leiras)).getText().toString());
        // This seller has no picture, so the ImageView holds a BitmapDrawable whose bitmap is
        // null.
        assertNull(((BitmapDrawable) ((ImageView) vasarlas.findViewById(R.id.kepView)).getDrawable()).getBitmap());
    }

    @Test
    public void rejectedUnknownOrCancelledPurchaseMovesNothing() throws Exception {
        login("anna@braronex.hu", "anna123");
        String code = sale("500", "Kávé");
        Vasarlas vasarlas = scanAsBuyer(code);
        // A rejected sale is gone from the server, so scanning its code again gives an
        // unknown-code toast and closes the screen.
        vasarlas.findViewById(R.id.elutasit_button).performClick();
        waitFor(vasarlas::isFinishing);

        Vasarlas again = Robolectric.buildActivity(Vasarlas.class).setup().get();
        int shown = ShadowToast.shownToastCount();
        scan(again, code);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("Ismeretlen QR kód", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());

        Vasarlas cancelled = Robolectric.buildActivity(Vasarlas.class).setup().get();
        // Cancelling the scanner closes Vasarlas at once, and no balance changes in any of the
        // three cases.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals("5000", balance("bela@braronex.hu", "bela123"));
        assertEquals("10000", balance("anna@braronex.hu", "anna123"));
    }

    @Test
    public void transferMovesAmountToPhoneOwner() {
        login("anna@braronex.hu", "anna123");
        Utalas utalas = transfer("06302222222", "1000");
        assertEquals("Sikeres Utalás", ShadowToast.getTextOfLatestToast());
        assertTrue(utalas.isFinishing());
        // An unknown number keeps Utalas open for correction. Only the first 1000 moves: 10000
        // less 1000 and 5000 plus 1000.
        Utalas unknown = transfer("06309999999", "1000");
        assertEquals("Nincs ilyen telefonszámú partner", ShadowToast.getTextOfLatestToast());
        assertFalse(unknown.isFinishing());
        assertEquals("9000", balance("anna@braronex.hu", "anna123"));
        assertEquals("6000", balance("bela@braronex.hu", "bela123"));
    }

    @Test
    public void acceptanceFromFunctionsTabWaitsForBuyer() {
        Fooldal fooldal = open(login("anna@braronex.hu", "anna123"), Fooldal.class);
        fooldal.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.elfogadas).performClick();
        Elfogadas elfogadas = open(fooldal, Elfogadas.class);
        Date now = new Date();
        // The buyer's identity code is built like a sale code but per hour. It joins the yyyyMMddH
        // date and hour, MD5_Hash of partner id 2 followed by the hour H, and the id.
        String bela = Azonositas.MD5_Hash(new SimpleDateFormat("yyyyMMddH", Locale.US).format(now)
                + Azonositas.MD5_Hash("2" + new SimpleDateFormat("H", Locale.US).format(now)) + "2");
        // Accepting an identity code leaves the purchase waiting for the buyer's confirmation and
        // closes Elfogadas.
        assertEquals("Megerősítésre elfogadásra vár", accept(elfogadas, bela));
        assertTrue(elfogadas.isFinishing());

        login("bela@braronex.hu", "bela123");
        // The buyer's Azonositas finds the waiting purchase on its poll and closes with RESULT_OK.
        Azonositas azonositas = Robolectric.buildActivity(Azonositas.class).setup().get();
        waitFor(azonositas::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(azonositas).getResultCode());
    }
}
