/*
 * Shows a QR code made from an MD5 hash of either a purchase id or the partner id, combined with
 * the current date. When started with extras, it encodes a purchase code and only displays it.
 * When started without extras, it encodes an identification code and then polls the server on a
 * background HandlerThread. Once the server reports a purchase, it finishes with RESULT_OK.
 * Connection problems, rejected answers or unparsable replies stop the polling but leave the
 * screen open, and onDestroy ends the poll thread.
 */
package com.braronex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import com.google.zxing.WriterException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Azonositas extends Activity {

    QRGEncoder qrgEncoder;
    private ImageView _qrcode;
    String _vasarlas_id;
    private String _qrdata;
    TextView _title;
    /**
     * r_success, r_error and r_message hold the latest poll reply and are overwritten by each
     * response.
     */
    Integer r_error = 0;
    Boolean r_success = false;
    /**
     * True for the purchase code, which is why no polling is started for it.
     */
    Boolean vasarlasqr = false;
    String r_message;

    // The poll runs on its own thread, so the server check does not block the screen
    private HandlerThread mPollThread = new HandlerThread("Azonositas");
    private Handler mHandler;
    /**
     * Instantiated directly only for its helper methods, which take the Context they need as an
     * argument.
     */
    private App Default_function = new App();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azonositas);
        _qrcode = findViewById(R.id.Qrcode);
        _title = findViewById(R.id.title);

        Date dt = new Date();
        // An unpadded hour is appended to yyyyMMdd, so 9 o'clock adds "9" and 21 o'clock adds
        // "21". The identification code therefore changes every hour, while the purchase code,
        // using only the date, changes daily.
        SimpleDateFormat alldateFormat = new SimpleDateFormat("yyyyMMddH", Locale.US);
        SimpleDateFormat vasarlasFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat timedateFormat = new SimpleDateFormat ("H", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat ("HH:MM:SS");
        String vasarlas_qr = vasarlasFormat.format(dt);
        String aktdate = alldateFormat.format(dt);
        String akttime = timedateFormat.format(dt);

        // Any extras at all select the purchase branch. vasarlas_id must then be a String extra;
        // otherwise getString returns null and the text "null" is hashed.
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            _title.setText("Tranzakció azonosító");
            _vasarlas_id = extra.getString("vasarlas_id");
            // Two rounds of MD5: the first hashes id plus date, the second hashes date plus the
            // first hash plus id, giving the 32-character hex text placed in the QR code.
            String has1 = MD5_Hash(_vasarlas_id+vasarlas_qr);
            _qrdata = MD5_Hash(vasarlas_qr+has1+_vasarlas_id);
            vasarlasqr = true;
        }
        else
        {
            _title.setText("Azonosítás");
            // Same two-round scheme with the partner id, but the inner hash uses only the hour and
            // the outer one uses date plus hour.
            String has1 = MD5_Hash(GlobalConstant._partner_id+akttime);
            _qrdata = MD5_Hash(aktdate+has1+GlobalConstant._partner_id);
        }

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Multiplying before dividing keeps integer precision: a 1080 x 1920 display gives 1080 *
        // 3 / 4 = 810 pixels, whereas computing 3 / 4 first would give 0.
        smallerDimension = smallerDimension * 3 / 4;

        qrgEncoder = new QRGEncoder(_qrdata, null, QRGContents.Type.TEXT, smallerDimension);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            _qrcode.setImageBitmap(bitmap);

            // Polling starts only after the bitmap is set. If encoding fails, the identification
            // screen shows no code and never polls.
            if(!vasarlasqr) {
                startRepeating();
            }
        } catch (WriterException e) {
            Log.e("Tag", e.toString());
        }
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. Both checked
     * exceptions become IllegalStateException, since Java platforms must provide MD5 and UTF-8.
     */
    public static String MD5_Hash(String string) {
        StringBuilder result = new StringBuilder();
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] testBytes = string.getBytes("UTF8");
            messageDigest.update(testBytes);
            byte[] digest = messageDigest.digest();
            for (int i = 0; i < digest.length; i++) {
                // & binds tighter than |, so the byte is masked to 0..255 and then filled with
                // ones above it, giving eight hex digits whose last two are the zero-padded byte.
                // For example, byte 0x0A gives ffffff0a, hence "0a", and byte -1 gives ffffffff,
                // hence "ff".
                String hex = Integer.toHexString(0xFF & digest[i] | 0xFFFFFF00).substring(6);
                result.append(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                    "Password hash is unsupported by device android implementation.", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(
                    "Password hash is unsupported by device android implementation.", e);
        }
        return result.toString();
    }

    // Polls the server every 2 seconds until a purchase is registered or the screen is destroyed
    private Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // If either check fails, a toast is shown and polling ends through the early return,
            // which skips the reschedule at the bottom.
            if (Default_function.isConnected(Azonositas.this)) {
                boolean szerver = Default_function.isConnectedToServer();
                if (szerver) {
                    HashMap<String, String> senddata = new HashMap<String, String>();
                    JSONObject post_data = new JSONObject();
                    try {
                        JSONObject heads = new JSONObject();
                        // cmdid 4 plus the buyer's partner id forms the poll request, and dttm is
                        // the send time formatted as yyyyMMddHHmmss.
                        heads.put("cmdid", "4");
                        heads.put("version", GlobalConstant._verzio);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        String currentDateandTime = dateFormat.format(new Date());
                        heads.put("dttm", currentDateandTime);
                        post_data.put("head", heads);

                        JSONObject datas = new JSONObject();
                        datas.put("vasarlo", GlobalConstant._partner_id);
                        post_data.put("data", datas);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The JSON text goes as a single form field named json, because AsyncHttp's
                    // POST mode form-encodes the map.
                    senddata.put("json", post_data.toString());

                    // progressbar is false, so no dialog is created from this background thread.
                    AsyncHttp asyncHttp = new AsyncHttp("POST", senddata, Azonositas.this, false);
                    asyncHttp.setListener(new AsyncHttp.Listener() {
                        @Override
                        public void onResult(String res) {
                            try {
                                // Error texts from AsyncHttp and empty bodies are not JSON, so
                                // they land in the JSONException branch and stop polling.
                                JSONObject jObject = new JSONObject(res);
                                r_success = jObject.getBoolean("success");
                                r_error = jObject.getInt("error");
                                r_message = jObject.getString("message");

                                if (r_success) {
                                    // error 1 only shows the message, and polling continues.
                                    if (r_error == 1) {
                                        Toast.makeText(getApplication(), r_message, Toast.LENGTH_LONG).show();
                                    } else {
                                        // "van" posts the update notification with the
                                        // server-given url and keeps polling.
                                        if (r_message.equals("van")) {
                                            String url = jObject.getJSONObject("adatok").getString("url");
                                            Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót", Azonositas.this,url);
                                        }

                                        if (r_message.equals("OK")) {
                                            Integer vasarlas_db  =  jObject.getJSONObject("adatok").getInt("vasarlas_db");
                                            // Zero purchases keeps polling; a positive count stops
                                            // it and returns RESULT_OK with an empty intent to the
                                            // starting activity.
                                            if(vasarlas_db > 0)
                                            {
                                                stopRepeating();
                                                Intent intent = new Intent();
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }
                                        }
                                    }
                                } else {
                                    // A success of false shows the server message and stops
                                    // polling, but the screen stays open.
                                    Toast.makeText(getApplication(), r_message, Toast.LENGTH_LONG).show();
                                    stopRepeating();
                                }

                            }
                            catch (JSONException e)
                            {
                                Toast.makeText(getApplication(), "Hibás kapcsolódás", Toast.LENGTH_LONG).show();
                                stopRepeating();
                            }
                        }
                    });
                    asyncHttp.execute(GlobalConstant._URL_COM_PHP);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
                    stopRepeating();
                    return;
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
                stopRepeating();
                return;
            }

            // Reschedules itself on the poll thread only when both checks passed. The request
            // above is asynchronous, so the next poll does not wait for its reply.
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Must run only once, because HandlerThread.start throws if called again. getLooper waits
     * until the thread has created its looper, so the Handler is bound to the poll thread.
     */
    private void startRepeating() {
        mPollThread.start();
        mHandler = new Handler(mPollThread.getLooper());
        mHandler.post(mPollRunnable);
    }

    private void stopRepeating() {
        // Removes queued runs of the poll; the thread itself keeps running until onDestroy.
        mHandler.removeCallbacks(mPollRunnable);
    }

    @Override
    protected void onDestroy() {
        // quit drops any pending poll. When polling never started, the thread has no looper and
        // this does nothing.
        mPollThread.quit();
        super.onDestroy();
    }

}
