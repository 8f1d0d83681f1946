/*
 * Handles confirming a purchase that starts from a QR code. onCreate starts a ZXing scan, and
 * onActivityResult passes the scanned text to adatlekerdezes, which posts command 11 and fills the
 * amount, description and picture from the reply while storing the transaction id. The accept and
 * reject buttons set _elfogad_e and call felkuld, which posts command 6 with that id, the flag and
 * the partner id and closes the screen on "OK". A failed scan and the lookup's error paths close
 * the screen, while failures in felkuld leave it open for another try.
 */
package com.braronex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Vasarlas extends Activity {

    String _qrcode_read;
    String r_message;
    Integer r_error=0;
    /**
     * Transaction id from the lookup reply. It stays 0 until that reply says OK, and 0 is what
     * felkuld sends if a button is pressed before then.
     */
    Integer _tranzakcio_id=0;
    Boolean r_success=false;
    /**
     * Accept or reject flag. Each button sets it just before calling felkuld, so the value sent
     * matches the button pressed.
     */
    Boolean _elfogad_e = true;
    Boolean qr_success = false;
    private App Default_function = new App();
    String _pvasarlo_id;

    ImageView _kepView;
    TextView _osszeg;
    TextView _leiras;
    Button _elfogad;
    Button _elutasit;


    /**
     * The scan is started before the views are looked up. Its result comes through
     * onActivityResult only after onCreate has returned, and by then the view fields are assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vasarlas);

        ReadQrCode();
        _kepView = findViewById(R.id.kepView);
        _osszeg = findViewById(R.id.osszeg);
        _leiras = findViewById(R.id.leiras);



        _elfogad = findViewById(R.id.elkuld_button);
        _elfogad.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {  //------------------ ez az elso nyomogetos
                Vasarlas.this._elfogad_e = true;
                Vasarlas.this.felkuld(view);
            }});

        _elutasit = findViewById(R.id.elutasit_button);
        _elutasit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Vasarlas.this._elfogad_e = false;
                Vasarlas.this.felkuld(view);
            }});


    }

    /**
     * Looks up the transaction behind the scanned text with command 11. Unlike felkuld, the
     * connection failures, a false success, error 1 and an unreadable reply all finish the
     * activity.
     */
    private void adatlekerdezes(String qrcode_read)
    {
        if(Default_function.isConnected(this))
        {
            boolean szerver = Default_function.isConnectedToServer();
            if(szerver)
            {

                HashMap<String, String> senddata = new HashMap<String, String>();
                JSONObject post_data = new JSONObject();

                try {
                    JSONObject heads = new JSONObject();
                    heads.put("cmdid", "11");
                    heads.put("version", GlobalConstant._verzio);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    String currentDateandTime = sdf.format(new Date());
                    heads.put("dttm", currentDateandTime);
                    post_data.put("head", heads);

                    JSONObject datas = new JSONObject();
                    datas.put("TranzakcioQR", qrcode_read);
                    post_data.put("data", datas);

                }
                catch (JSONException e) {


                    e.printStackTrace();
                }

                senddata.put("json", post_data.toString());
                // The reply arrives later through the listener, so nothing after execute can rely
                // on the fields it sets.
                AsyncHttp asyncHttp = new AsyncHttp("POST", senddata, this, true);

                asyncHttp.setListener(new AsyncHttp.Listener() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jObject = new JSONObject(result);
                            r_success = jObject.getBoolean("success");
                            r_error = jObject.getInt("error");
                            r_message = jObject.getString("message");
                            if(r_success==true)         //-------------------------------------------- success = true
                            {
                                // Error 1 also closes the screen here, because there is no
                                // transaction to show.
                                if(r_error==1)          //-------------------------------------------- message=error
                                {
                                    Toast.makeText(getApplication(), r_message ,Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                else                    //-------------------------------------------- message itt lehet van
                                {
                                    // "van" offers the update from adatok.url but does not fill
                                    // the fields or set the transaction id, and the screen stays
                                    // open.
                                    if(r_message.equals("van"))
                                    {
                                        JSONObject jObjectt = jObject.getJSONObject("adatok");
                                        String url = jObjectt.getString("url");
                                        Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót",Vasarlas.this,url);
                                    }
                                    if(r_message.equals("OK"))
                                    {
                                        // On OK, adatok supplies tranzakcio_id, osszeg and leiras.
                                        // A missing key throws JSONException and closes the screen
                                        // with the connection error toast, even though the id may
                                        // already have been stored.
                                        JSONObject jObjectt = jObject.getJSONObject("adatok");
                                        _tranzakcio_id = jObjectt.getInt("tranzakcio_id");
                                        _osszeg.setText(jObjectt.getString("osszeg"));
                                        _leiras.setText(jObjectt.getString("leiras"));
                                        // "kep" is expected to hold a prefix and a comma before
                                        // the Base64 data, as in a data URI. Only the segment
                                        // after the first comma is decoded. A "kep" without
                                        // the comma, or with bad Base64, leaves the view
                                        // without a picture.
                                        try {
                                            byte[] decodedString = Base64.decode(jObjectt.getString("kep").split(",")[1], Base64.DEFAULT);
                                            // decodeByteArray returns null for bytes that are not
                                            // an image, so valid Base64 that holds no picture also
                                            // leaves the view empty.
                                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                            _kepView.setImageBitmap(decodedByte);
                                        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                                            _kepView.setImageBitmap(null);
                                        }

                                    }

                                }
                            }
                            else                    //-------------------------------------------- success = false
                            {
                                Toast.makeText(getApplication(), r_message ,Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplication(), "Hibás kapcsolódás" ,Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }
                });

                // Both requests go to the same endpoint, and the cmdid in head tells them apart.
                asyncHttp.execute(GlobalConstant._URL_COM_PHP);

            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
                finish();
            }

        }
        else
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    
    
    //QR código leolvasása
    private void ReadQrCode()
    {
        // The integrator starts the scanner activity with the orientation locked, and its result
        // comes back through onActivityResult.
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt("Scan a barcode or QR Code");
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }
    //----------------------------------------------------

    public void felkuld(View v)
    {

        // Connection failures here only show a toast, so the screen stays open and either button
        // can be pressed again.
        if(Default_function.isConnected(this))
        {
            boolean szerver = Default_function.isConnectedToServer();
            if(szerver)
            {

                HashMap<String, String> senddata = new HashMap<String, String>();
                JSONObject post_data = new JSONObject();

                String osszeg = _osszeg.getText().toString();
                String leiras = _leiras.getText().toString();
                
                try {
                    JSONObject heads = new JSONObject();
                    heads.put("cmdid", "6");
                    heads.put("version", GlobalConstant._verzio);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    String currentDateandTime = sdf.format(new Date());
                    heads.put("dttm", currentDateandTime);
                    post_data.put("head", heads);

                    JSONObject datas = new JSONObject();
                    // The accept flag goes as a JSON boolean next to the stored transaction id,
                    // and the partner id is sent as vasarlo_id.
                    datas.put("tranzakcio_id", _tranzakcio_id);
                    datas.put("elfogad", _elfogad_e);
                    datas.put("vasarlo_id", GlobalConstant._partner_id);
                    post_data.put("data", datas);

                }
                catch (JSONException e) {


                    e.printStackTrace();
                }

                senddata.put("json", post_data.toString());
                AsyncHttp asyncHttp = new AsyncHttp("POST", senddata, this, true);

                asyncHttp.setListener(new AsyncHttp.Listener() {
                    @Override
                    public void onResult(String result) {
                        try {
                            // A missing or mistyped success, error or message key throws and ends
                            // in the connection error toast, with the screen kept open.
                            JSONObject jObject = new JSONObject(result);
                            r_success = jObject.getBoolean("success");
                            r_error = jObject.getInt("error");
                            r_message = jObject.getString("message");
                            if(r_success==true)         //-------------------------------------------- success = true
                            {
                                // Error 1 shows the message and keeps the screen, so the user can
                                // retry or choose the other button.
                                if(r_error==1)          //-------------------------------------------- message=error
                                {
                                    Toast.makeText(getApplication(), r_message ,Toast.LENGTH_LONG).show();
                                }
                                else                    //-------------------------------------------- message itt lehet van
                                {
                                    if(r_message.equals("van"))
                                    {
                                        JSONObject jObjectt = jObject.getJSONObject("adatok");
                                        String url = jObjectt.getString("url");
                                        Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót",Vasarlas.this,url);
                                    }
                                    // Only "OK" closes the screen, and it shows no toast of its
                                    // own.
                                    if(r_message.equals("OK"))
                                    {
                                        finish();
                                    }

                                }
                            }
                            else                    //-------------------------------------------- success = false
                            {
                                // A false success shows the server message and leaves the screen
                                // open.
                                Toast.makeText(getApplication(), r_message ,Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplication(), "Hibás kapcsolódás" ,Toast.LENGTH_LONG).show();
                        }

                    }
                });

                asyncHttp.execute(GlobalConstant._URL_COM_PHP);

            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
            }

        }
        else
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
        }




    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseActivityResult returns null when the request code does not belong to the scanner,
        // and that case is handled the same as a failed scan.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(scanningResult != null)
        {
            // Null contents means the scan ended without a code, for example when the user backs
            // out, so there is nothing to look up and the activity closes.
            if(scanningResult.getContents()==null)
            {
                Toast.makeText(this.getBaseContext(), "Sikertelen", Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                qr_success = true;
                // The scanned text is stored and passed on unchanged as TranzakcioQR in the lookup
                // request.
                _qrcode_read = scanningResult.getContents();
                String scanFormat = scanningResult.getFormatName();
                adatlekerdezes(_qrcode_read);
            }
        }
        else       //------------------ hibaval kilep a felhasznalo
        {
            //Not the result we were looking for...

            Toast.makeText(this.getBaseContext(), "Sikertelen", Toast.LENGTH_SHORT).show();
            finish();
        }



    }




}
