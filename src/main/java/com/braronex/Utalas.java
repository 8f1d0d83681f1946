/*
 * Collects a recipient phone number, an amount and a description from three text fields and, when
 * the button is pressed, posts them to the server as a command-7 JSON request. felkuld checks the
 * device connection and then the server through App, builds a head (command id, app version,
 * timestamp) and a data part (partner id plus the field values), and hands the JSON text to
 * AsyncHttp. The listener stores the reply in the r_ fields and either shows the server message,
 * offers an update, or confirms and closes the screen.
 */
package com.braronex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utalas extends Activity {
    /**
     * Fields of the latest reply, overwritten by each response and read inside the listener right
     * after they are set.
     */
    String r_message;
    Integer r_error = 0;
    Boolean r_success = false;
    private App Default_function = new App();



    EditText _cimzett;
    EditText _osszeg;
    EditText _leiras;
    Button _elkuld;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utalas);
        
        _cimzett = findViewById(R.id.cimzett);
        _osszeg = findViewById(R.id.osszeg);
        _leiras = findViewById(R.id.leiras);

        _elkuld = findViewById(R.id.elkuld_button);
        // The fields are read when the button is clicked, so the text typed last is what gets
        // sent.
        _elkuld.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {  //------------------ ez az elso nyomogetos
                Utalas.this.felkuld(view);
            }});



    }

    public void felkuld(View v)
    {



        // The device check runs first and the server check only when it passes; each failure shows
        // its own string resource and sends nothing.
        if(Default_function.isConnected(this))
        {
            boolean szerver = Default_function.isConnectedToServer();
            if(szerver)
            {

                HashMap<String, String> senddata = new HashMap<String, String>();
                JSONObject post_data = new JSONObject();

                String tel = _cimzett.getText().toString();
                String osszeg = _osszeg.getText().toString();
                String leiras = _leiras.getText().toString();

                try {
                    JSONObject heads = new JSONObject();
                    heads.put("cmdid", "7");
                    heads.put("version", GlobalConstant._verzio);
                    // Timestamp as 14 digits, year down to second; Locale.US keeps the digits
                    // ASCII whatever the device language is.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    String currentDateandTime = sdf.format(new Date());
                    heads.put("dttm", currentDateandTime);
                    post_data.put("head", heads);

                    JSONObject datas = new JSONObject();
                    datas.put("partner", GlobalConstant._partner_id);
                    datas.put("tel", tel);
                    // The amount goes as the typed text, not as a number, so an empty field sends
                    // an empty string.
                    datas.put("osszeg", osszeg);
                    datas.put("leiras", leiras);
                    post_data.put("data", datas);

                }
                catch (JSONException e) {


                    e.printStackTrace();
                }

                // The whole request travels as a single form value under the key "json".
                senddata.put("json", post_data.toString());
                AsyncHttp asyncHttp = new AsyncHttp("POST", senddata, this, true);

                asyncHttp.setListener(new AsyncHttp.Listener() {
                    @Override
                    public void onResult(String result) {
                        try {
                            // getBoolean, getInt and getString throw when a key is missing or has
                            // the wrong type, which ends in the catch below with the connection
                            // error toast.
                            JSONObject jObject = new JSONObject(result);
                            r_success = jObject.getBoolean("success");
                            r_error = jObject.getInt("error");
                            r_message = jObject.getString("message");
                            if(r_success==true)         //-------------------------------------------- success = true
                            {
                                // Error 1 together with success true shows the server's message
                                // and keeps the screen open, so the user can correct the fields
                                // and send again.
                                if(r_error==1)          //-------------------------------------------- message=error
                                {
                                    Toast.makeText(getApplication(), r_message ,Toast.LENGTH_LONG).show();
                                }
                                else                    //-------------------------------------------- message itt lehet van
                                {
                                    // "van" carries adatok.url, which goes to the update
                                    // notification; the screen stays open.
                                    if(r_message.equals("van"))
                                    {
                                        JSONObject jObjectt = jObject.getJSONObject("adatok");
                                        String url = jObjectt.getString("url");
                                        Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót",Utalas.this,url);
                                    }
                                    // Only "OK" closes the screen; any other message with error
                                    // not 1 gives no visible response.
                                    if(r_message.equals("OK"))
                                    {
                                        Toast.makeText(getApplication(), "Sikeres Utalás" ,Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                }
                            }
                            else                    //-------------------------------------------- success = false
                            {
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


}
