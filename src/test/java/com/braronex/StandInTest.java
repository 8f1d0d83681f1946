package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.PaymentServer;

/** Each test gets a freshly seeded stand-in server at the address that GlobalConstant reads. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    static final int PORT = port();
    PaymentServer server;

    private static int port() {
        String url = System.getProperty("braronex.url");
        if (url != null) return URI.create(url).getPort();
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("braronex.url", "http://127.0.0.1:" + socket.getLocalPort() + "/android_ver2.php");
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = new PaymentServer(PORT, 31, "http://127.0.0.1/braronex.apk");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where AsyncHttp hands on its replies, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the text of the toast that follows. */
    static String clickForToast(Activity activity, int id) {
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on the launcher screen and returns it; it has started Fooldal. */
    static MainActivity login(String email, String jelszo) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.emailcim, email);
        type(main, R.id.jelszo, jelszo);
        assertEquals("Sikeres beléptetés", clickForToast(main, R.id.login));
        return main;
    }

    /** Starts the activity that the given one has just started, from the intent that it used. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the screen's scanner request the scanned text, as the scanner activity returns it. */
    static void scan(Activity activity, String contents) {
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    static Utalas transfer(String tel, String osszeg) {
        Utalas utalas = Robolectric.buildActivity(Utalas.class).setup().get();
        type(utalas, R.id.cimzett, tel);
        type(utalas, R.id.osszeg, osszeg);
        type(utalas, R.id.leiras, "Tétel " + osszeg);
        clickForToast(utalas, R.id.elkuld_button);
        return utalas;
    }

    /** Sells on the Eladas that the intent (null: none) starts and returns it, finished. */
    static Eladas sell(Intent toEladas, String osszeg, String leiras) {
        Eladas eladas = Robolectric.buildActivity(Eladas.class, toEladas).setup().get();
        type(eladas, R.id.osszeg, osszeg);
        type(eladas, R.id.leiras, leiras);
        eladas.findViewById(R.id.elkuld_button).performClick();
        waitFor(eladas::isFinishing);
        return eladas;
    }

    /** Sells on Eladas and returns the code that Azonositas shows for the sale. */
    static String sale(String osszeg, String leiras) throws Exception {
        Eladas eladas = sell(null, osszeg, leiras);
        Intent azonositas = new Intent(eladas, Azonositas.class).putExtras(shadowOf(eladas).getResultIntent());
        return qr(Robolectric.buildActivity(Azonositas.class, azonositas).setup().get());
    }

    /** Reads back the QR code that Azonositas shows. */
    static String qr(Azonositas azonositas) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) azonositas.findViewById(R.id.Qrcode)).getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
