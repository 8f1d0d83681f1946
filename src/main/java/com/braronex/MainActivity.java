/*
 * Runs the login screen: it records the app version, clears leftover downloaded update packages,
 * validates the email and password fields, remembers or forgets credentials, and posts a login
 * request whose reply decides what happens next. onCreate first hands the launching intent to
 * onNewIntent, so a vasarlas_id extra is in utalas_vasarlas_id before any request. It then wires
 * the views and calls LoadPreferences, which may click the login button at once. onClick checks
 * network and server reachability, then either goes straight to LoginCheck for unchanged
 * remembered credentials or saves the preference state and validates first. The email focus
 * listener sets _email_error, which both password listeners read.
 */
package com.braronex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    private EditText _email,_password;
    private Button _login;
    private CheckBox _megj_checbox;
    /**
     * r_message, together with r_error and r_success below, holds the fields of the most recent
     * login reply parsed in LoginCheck.
     */
    String r_message;
    /**
     * _version takes the package versionCode in onCreate and is sent as the request version.
     * utalas_vasarlas_id stays 0 unless the starting intent carries a vasarlas_id extra, and it is
     * sent as v_id.
     */
    Integer _version=0,r_error=0,utalas_vasarlas_id=0;
    /**
     * _email_error changes only when the email field loses focus, so until then the password
     * listeners treat the email as valid. _auto_load_e records in onClick whether the fields still
     * equal the remembered credentials.
     */
    Boolean r_success=false,_email_error=false,_auto_load_e=false;
    private App Default_function=new App();
    /**
     * Applied with String.matches, so the whole trimmed text must fit: letters, digits, dot,
     * underscore or hyphen, then @, a domain part, and a final dot followed by letters only; "x@y"
     * fails for lack of that dot.
     */
    String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        onNewIntent(getIntent());
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        _version = pinfo.versionCode;
        GlobalConstant gl = new GlobalConstant();
        gl.SetVerzio(_version.toString());
        // Delete previously downloaded update packages until no more numbered copies exist
        String FileName="megy";
        File FFile;
        int i=0;
        // Index 0 checks braronex.apk and index n checks braronex-n.apk. With braronex.apk and
        // braronex-1.apk present, both are deleted, braronex-2.apk is missing, FileName becomes
        // "vege" and the loop ends. A missing braronex.apk ends it at once, before any numbered
        // copy is looked at.
        do {
            if(i==0){
                FFile = new File("/mnt/sdcard/download/braronex.apk");}
            else {FFile = new File("/mnt/sdcard/download/braronex-"+String.valueOf(i)+".apk");}
            if (FFile.exists()) {
                FFile.delete();
            } else FileName="vege";
            i++;
        }while (FileName=="megy");

        _login = findViewById(R.id.login);
        _email=findViewById(R.id.emailcim);
        _password=findViewById(R.id.jelszo);
        _megj_checbox=findViewById(R.id.megj_check);
        // The click listener must be set before LoadPreferences, because performClick there
        // reaches onClick only through it.
        _login.setOnClickListener(this);
        LoadPreferences();

        // Validation runs only on focus loss. Empty text gives the blank error, a trimmed pattern
        // match clears the error, and anything else gives the wrong-format error; each branch sets
        // _email_error to match.
        _email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if (_email.getText().toString().isEmpty()) {
                        _email.setError(getResources().getString(R.string.emial_blank));
                        _email_error=true;
                    } else if (_email.getText().toString().trim().matches(emailPattern)) {
                        _email.setError(null);
                        _email_error=false;
                    } else {
                        _email.setError(getResources().getString(R.string.emial_wrong));
                        _email_error=true;
                    }
                }
            }
        });

        // Handles the keyboard's done action and IME_NULL, as sent for the enter key. Returning
        // true consumes them; any other action returns false and falls through to default
        // handling. With an email error pending it only clears the password error. Otherwise an
        // empty password gets the blank error and a filled one hides the keyboard.
        _password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) {
                    if (_email_error){
                        _password.setError(null);
                    }else {
                        if (_password.getText().toString().isEmpty()) {
                            _password.setError(getResources().getString(R.string.password_blank));
                        } else {
                            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_password.getWindowToken(), 0);
                            _password.setError(null);
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Gaining focus while the email is flagged sends focus back to the email field. Losing
        // focus checks emptiness the same way as the done action, but leaves the keyboard alone.
        _password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if(_email_error) {
                        _email.requestFocus();
                        _password.clearFocus();
                    }
                }else{
                    if (_email_error){
                        _password.setError(null);
                    }else {
                    if (_password.getText().toString().isEmpty()) {
                        _password.setError(getResources().getString(R.string.password_blank));
                    } else {
                        _password.setError(null);
                    }}
                }
            }
        });
    }

    /**
     * Writes one string to this activity's private preferences. commit writes synchronously, so
     * each call is a separate write that has finished before the next line runs.
     */
    private void SavePreferences (String key, String value) {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Restores remembered credentials only when "checkb" holds "true". It then fills both fields
     * and clicks login; onClick finds the fields equal to the stored ones and goes straight to
     * LoginCheck. Any other value, including the missing-key default "", leaves the box unchecked
     * and the fields empty.
     */
    private void LoadPreferences(){
        SharedPreferences sharedPreferences =getPreferences(MODE_PRIVATE);
        String strSavedemail= sharedPreferences.getString("email", "");
        String strSavedjeszo= sharedPreferences.getString("password", "");
        if((sharedPreferences.getString("checkb", "")).equals("true")) {
            _megj_checbox.setChecked(true);
            _email.setText(strSavedemail);
            _password.setText(strSavedjeszo);
            _login.performClick();
        }else{
            _megj_checbox.setChecked(false); _email.setText(""); _password.setText("");
        }
    }

    /**
     * Repeats the connection and field checks from onClick, because the remembered-credentials
     * path reaches here without them. A valid form builds {head:{cmdid "1", version, dttm},
     * data:{email, jelszo, v_id}}, puts it under the key "json" and posts it to
     * GlobalConstant._URL_COM_PHP; the reply is handled later in the listener.
     */
    private void LoginCheck(){
        if (Default_function.isConnected(this)) {
            boolean szerver=Default_function.isConnectedToServer();
            if (szerver) {
                HashMap<String, String> senddata = new HashMap<String, String>();
                JSONObject post_data = new JSONObject();
                // The untrimmed text is sent; only the format check uses the trimmed form.
                String email = _email.getText().toString();
                String jelszo = _password.getText().toString();
                if (email.isEmpty()) {
                    _email.setError(getResources().getString(R.string.emial_blank));
                    _email.requestFocus();
                } else if (email.trim().matches(emailPattern)) {
                    if (jelszo.length() > 0) {
                        try {
                            JSONObject heads = new JSONObject();
                            heads.put("cmdid", "1");
                            heads.put("version", _version.toString());
                            // The timestamp is 14 digits, from year down to seconds. Locale.US
                            // keeps the digits ASCII whatever the device language.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            String currentDateandTime = sdf.format(new Date());
                            heads.put("dttm", currentDateandTime);
                            post_data.put("head", heads);
                            JSONObject datas = new JSONObject();
                            datas.put("email", email);
                            datas.put("jelszo", jelszo);
                            datas.put("v_id", utalas_vasarlas_id);
                            post_data.put("data", datas);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        senddata.put("json", post_data.toString());
                        AsyncHttp asyncHttp = new AsyncHttp("POST", senddata, this, true);
                        asyncHttp.setListener(new AsyncHttp.Listener() {
                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject jObject = new JSONObject(result);
                                    r_success = jObject.getBoolean("success");
                                    r_error = jObject.getInt("error");
                                    r_message = jObject.getString("message");
                                    if (r_success) {
                                        if (r_error == 1) {
                                            Toast.makeText(getApplication(), r_message, Toast.LENGTH_LONG).show();
                                        } else {
                                            if (r_message.equals("van")){
                                                String url = jObject.getJSONObject("adatok").getString("url");
                                                Default_function.friisites_notifi("Új frissítés érhető el!","Kérem telepítse a legújabb verziót" , MainActivity.this,url);
                                            }
                                            if (r_message.equals("belephet")) {
                                                JSONObject jObjectt = jObject.getJSONObject("adatok");
                                                Integer utalas_db = jObjectt.getInt("utalas_db");
                                                Integer partner_id = jObjectt.getInt("partner_id");
                                                String partner_nev = jObjectt.getString("partner_nev");
                                                String akt_egyenleg = jObjectt.getString("akt_egyenleg");
                                                GlobalConstant gl = new GlobalConstant();
                                                // Partner id, name and balance are handed to
                                                // GlobalConstant before Fooldal starts.
                                                gl.SetPartnerId(partner_id.toString());
                                                gl.SetPartnerNev(partner_nev);
                                                gl.SetAktEgyenleg(akt_egyenleg);
                                                // utalas_db only decides whether the array is read.
                                                // The notifications follow the length of
                                                // utalas_adat, one per entry, each carrying that
                                                // entry's vasarlas_id.
                                                if (utalas_db > 0) {
                                                    JSONArray jsonArray = jObjectt.getJSONArray("utalas_adat");
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jObjecttt = jsonArray.getJSONObject(i);
                                                        Integer vasarlas_id = jObjecttt.getInt("vasarlas_id");
                                                        String datum = jObjecttt.getString("datum");
                                                        String osszeg = jObjecttt.getString("osszeg");
                                                        String nev = jObjecttt.getString("nev");
                                                        Default_function.UtalasErtesites_noti("Utalás érkezet","Önnek egy utalása érkezett." , " Dátum: "+datum +"\n Összeg: "+osszeg+"\n Név: "+nev, MainActivity.this,vasarlas_id);
                                                    }
                                                }
                                                Toast.makeText(getApplication(), "Sikeres beléptetés", Toast.LENGTH_LONG).show();
                                                // This activity is not finished here, so it stays on
                                                // the back stack under Fooldal.
                                                Intent fooldal = new Intent(MainActivity.this, Fooldal.class);
                                                MainActivity.this.startActivity(fooldal);
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getApplication(), r_message, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getApplication(), "Hibás kapcsolódás", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        asyncHttp.execute(GlobalConstant._URL_COM_PHP);
                    } else {
                        _password.setError(getResources().getString(R.string.password_blank));
                        _password.requestFocus();
                    }
                } else {
                    _email.setError(getResources().getString(R.string.emial_wrong));
                    _email.requestFocus();
                }
            }else{Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();}
        }else{Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();}
    }


   @Override
   public void onClick(View v) {
       if (Default_function.isConnected(this)) {
           boolean szerver=Default_function.isConnectedToServer();
           if (szerver) {
               String email = _email.getText().toString();
               String jelszo = _password.getText().toString();
               SharedPreferences sharedPreferences =getPreferences(MODE_PRIVATE);
               String strSavedemail= sharedPreferences.getString("email", "");
               String strSavedjeszo= sharedPreferences.getString("password", "");
               // If the typed values equal the stored ones and the box is ticked, _auto_load_e is
               // true and saving and validation are skipped; LoginCheck validates by itself. Any
               // edit or an unticked box gives false.
               if(email.equals(strSavedemail) && jelszo.equals(strSavedjeszo) && _megj_checbox.isChecked()) {
                   _auto_load_e = true;
               }else _auto_load_e =false;
               if (_auto_load_e){
                   LoginCheck();}
               else{
                   // Preferences are written before validation, so a ticked box remembers the
                   // typed values even when validation then stops the login. Unticking clears the
                   // credentials and also the partner_nev and partner_id keys.
                   if (_megj_checbox.isChecked()) {
                       SavePreferences("email", email);
                       SavePreferences("password", jelszo);
                       SavePreferences("checkb", "true");
                   } else {
                       SavePreferences("email", "");
                       SavePreferences("password", "");
                       SavePreferences("partner_nev", "");
                       SavePreferences("partner_id", "");
                       SavePreferences("checkb", "false");
                   }
                   if (email.isEmpty()) {
                       _email.setError(getResources().getString(R.string.emial_blank));
                       _email.requestFocus();
                   } else if (email.trim().matches(emailPattern)) {
                       if (jelszo.length() > 0) {
                           LoginCheck();
                       } else {
                           _password.setError(getResources().getString(R.string.password_blank));
                           _password.requestFocus();
                       }
                   } else {
                       _email.setError(getResources().getString(R.string.emial_wrong));
                       _email.requestFocus();
                   }
               }
           }else{Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();}
       }else{Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();}
   }

    /**
     * Bundle.getInt returns 0 for an absent key, so extras without vasarlas_id reset
     * utalas_vasarlas_id to 0. With no extras at all, the old value stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            utalas_vasarlas_id = extras.getInt("vasarlas_id");
        }
    }
}
