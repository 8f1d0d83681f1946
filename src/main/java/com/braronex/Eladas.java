/*
 * A sale entry screen: the user types an amount and a description, and the send button posts them
 * to the server with command 10 and the partner id as seller. The request goes through AsyncHttp
 * with a progress dialog. On an OK reply the fields are cleared and the activity finishes with
 * RESULT_OK, returning the server's transaction id as the vasarlas_id extra. Other replies show
 * toasts and leave the screen open for another attempt.
 */
package com.braronex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Eladas extends Activity {
    EditText _osszeg, _leiras;
    Button _elkuld;
    ImageView _kepView;
    String _qrcode_read;
    String r_message;
    Integer r_error = 0;
    String _pvasarlo_id;
    Boolean r_success = false;
    Boolean qr_success = false;
    /**
     * Used only for its connectivity and notification helpers.
     */
    private App Default_function = new App();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eladas);

        _osszeg = findViewById(R.id.osszeg);
        _leiras = findViewById(R.id.leiras);
        _elkuld = findViewById(R.id.elkuld_button);
        _elkuld.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The click handler runs on the main thread, so felkuld's server check blocks it
                // until isConnectedToServer returns.
                felkuld(v);
            }
        });

    }

    // Sends the sale (amount and description) to the server
    public void felkuld(View v) {
        if (Default_function.isConnected(Eladas.this)) {
            boolean szerver = Default_function.isConnectedToServer();
            if (szerver) {
                HashMap<String, String> senddata = new HashMap<String, String>();
                JSONObject post_data = new JSONObject();

                // Both values are sent as typed, as strings, with no check for empty or
                // non-numeric input.
                String osszeg = _osszeg.getText().toString();
                String leiras = _leiras.getText().toString();

                try {
                    JSONObject heads = new JSONObject();
                    // cmdid 10 marks this request; version and a yyyyMMddHHmmss timestamp go in
                    // the head, as in the polling request.
                    heads.put("cmdid", "10");
                    heads.put("version", GlobalConstant._verzio);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    String currentDateandTime = dateFormat.format(new Date());
                    heads.put("dttm", currentDateandTime);
                    post_data.put("head", heads);

                    JSONObject datas = new JSONObject();
                    datas.put("elado", GlobalConstant._partner_id);
                    datas.put("osszeg", osszeg);
                    datas.put("leiras", leiras);
                    post_data.put("data", datas);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Wrapped as the single form field json, because AsyncHttp's POST mode
                // form-encodes the map.
                senddata.put("json", post_data.toString());


                // true shows the progress dialog now, on the main thread, until onPostExecute
                // dismisses it.
                AsyncHttp asyncHttp = new AsyncHttp("POST", senddata,Eladas.this,true);
                asyncHttp.setListener(new AsyncHttp.Listener() {
                    @Override public void onResult(String res){
                        try {
                            // An empty body or an AsyncHttp error text is not JSON and ends in the
                            // "Hibás kapcsolódás" toast.
                            JSONObject jObject = new JSONObject(res);
                            r_success = jObject.getBoolean("success");
                            r_error = jObject.getInt("error");
                            r_message = jObject.getString("message");
                            if (r_success) {
                                // error 1 only shows the message and keeps the form filled.
                                if (r_error == 1) {
                                    Toast.makeText(getApplication(), r_message, Toast.LENGTH_LONG).show();
                                } else {
                                    if(r_message.equals("van")) {
                                        String url = jObject.getJSONObject("adatok").getString("url");
                                        Default_function.friisites_notifi("Új frissítés érhető el!","Kérem telepítse a legújabb verziót",Eladas.this,url);
                                    }

                                    if(r_message.equals("OK")) {
                                        _osszeg.setText("");
                                        _leiras.setText("");
                                        // If adatok.tr_id is missing, the JSONException toast
                                        // follows, with the fields already cleared.
                                        String tr_id = jObject.getJSONObject("adatok").getString("tr_id");
                                        Intent intent = new Intent();
                                        intent.putExtra("vasarlas_id",tr_id);
                                        setResult(Activity.RESULT_OK, intent);
                                        Eladas.this.finish();
                                    }
                                }
                            } else {
                                Toast.makeText(getApplication(), r_message, Toast.LENGTH_LONG).show();
                            }

                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(getApplication(), "Hibás kapcsolódás", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                asyncHttp.execute(GlobalConstant._URL_COM_PHP);
            } else {
                // A network is present but the server check failed, so nothing is sent.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
            }
        } else {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
        }

    }
}
