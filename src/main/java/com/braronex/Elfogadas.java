/*
 * Lets the user take a payment: a barcode scan identifies the buyer, the server returns the
 * buyer's picture and id, and the user then sends an amount and description for that buyer. The
 * code runs in this order: onCreate starts the scan, onActivityResult passes the scanned text to
 * LoadKep, and LoadKep's reply stores _pvasarlo_id and enables the send button. Only after that
 * does felkuld post the transaction. Both requests use the same envelope, a "head" object with
 * cmdid, version and timestamp plus a "data" object, posted as one "json" form value to
 * _URL_COM_PHP. Both reply handlers overwrite the shared r_success, r_error and r_message fields.
 * Every failure during the buyer lookup closes the screen, while a failed send leaves it open.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Elfogadas extends Activity {
	EditText _osszeg;
	EditText _leiras;
	Button _elkuld;
	ImageView  _kepView;
	/**
	 * Raw text from the last successful scan, which is passed unchanged to LoadKep as vasarloQR.
	 */
	String _qrcode_read;
	/**
	 * Each server reply overwrites these three fields, so they only ever hold the most recent
	 * answer from either request.
	 */
	Integer r_error = 0;
	Boolean r_success=false;
	Boolean qr_success=false;
	String  r_message;
	/**
	 * Buyer id taken from the "vasarlo_id" field of the cmdid 8 reply; it is null until that reply
	 * arrives, and felkuld sends it as "vasarlo".
	 */
	String _pvasarlo_id;
	private App Default_function = new App();

	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.elfogadas); 
	     // The scan runs as a separate activity and its result can only arrive after onCreate
	     // returns, so the views found below are ready when onActivityResult and LoadKep use them.
	     ReadQrCode();
	     _kepView=findViewById(R.id.kepView);
	     _osszeg=findViewById(R.id.osszeg);
	     _leiras=findViewById(R.id.leiras);
	     
	     _elkuld = findViewById(R.id.elkuld_button);
	     _elkuld.setOnClickListener(new View.OnClickListener() {
	    	 		public void onClick(View v) {          
	    	 	    	    felkuld(v);
	    	 			}      
	    	 			});
	     // Sending waits for the buyer that LoadKep looks up
	     _elkuld.setEnabled(false);
	}
	  	 
	/**
	 * Posts the cmdid 3 transaction only when Default_function reports both a network and the
	 * server; otherwise it shows a short toast and leaves the form as it is.
	 */
	public void felkuld(View v){
		boolean van_net = Default_function.isConnected(Elfogadas.this);
		if (van_net == true){
			boolean van_szerver = Default_function.isConnectedToServer();
			if (van_szerver == true){
				HashMap<String, String> senddata = new HashMap<String, String>();
				JSONObject post_data = new JSONObject();
				// The amount goes out as the raw field text, unparsed, so any format checking is
				// left to the server.
				String osszeg = _osszeg.getText().toString();
				String leiras =_leiras.getText().toString();
				try {
					  JSONObject heads = new JSONObject();
					  heads.put("cmdid", "3");
					  heads.put("version", GlobalConstant._verzio);
					  // A 14-digit local timestamp, year first down to seconds; Locale.US keeps
					  // the digits ASCII whatever the device language is.
					  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					  String currentDateandTime = sdf.format(new Date());
					  heads.put("dttm", currentDateandTime);
					  post_data.put("head", heads);

					  JSONObject datas = new JSONObject();
					  // The current user is the seller, so GlobalConstant._partner_id must already
					  // be set when this screen is used.
					  datas.put("elado", GlobalConstant._partner_id);
					  datas.put("vasarlo", _pvasarlo_id);
					  datas.put("osszeg", osszeg);
					  datas.put("leiras", leiras);
					  post_data.put("data", datas);
				
				  	  } catch (JSONException e) {
				    	e.printStackTrace();
				  		}
				  senddata.put("json", post_data.toString());
			   	  
				  AsyncHttp asyncHttp = new AsyncHttp(
			                "POST", senddata, Elfogadas.this, true);
			        asyncHttp.setListener(new AsyncHttp.Listener() {
			            @Override
			            public void onResult(String result) {
						   JSONObject jObject;
						try {
							// A reply without success, error or message, or text that is not JSON,
							// throws JSONException and ends in the "Hibás kapcsolódás" toast
							// below.
							jObject = new JSONObject(result);
						    r_success=	 jObject.getBoolean("success");
						    r_error=	 jObject.getInt("error");
						    r_message= 	 jObject.getString("message");
						
						    if (r_success==true){
						    	 // With success true, an error value of 1 carries a message to
						    	 // show; otherwise the message value selects the action, "van" for
						    	 // an update offer and "OK" for an accepted send.
						    	 if (r_error == 1){
							    	  Toast.makeText(Elfogadas.this.getApplication(), r_message, Toast.LENGTH_LONG).show();
							    	     }
							     else // mindjart az alkalmazas frissitero futtatasa
							     {
							    	 if (r_message.equals("van")){
										    // The update offer reads its download address from
										    // adatok.url; a missing adatok or url also lands in
										    // the JSONException toast.
										    JSONObject jObjectt = jObject.getJSONObject("adatok");
										    String url= 	 jObjectt.getString("url");
										    Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót"        , Elfogadas.this, url);    
							    	 }
							    	 if (r_message.equals("OK")){
							    		    	_osszeg.setText("");
							    		    	_leiras.setText("");
							    		    	_kepView.setImageBitmap(null); 
							    	 			Toast.makeText(Elfogadas.this.getApplication(), "Megerősítésre elfogadásra vár", Toast.LENGTH_LONG).show();
							    	 			// Closes the screen after an accepted send, so each
							    	 			// opening handles exactly one buyer and one
							    	 			// transaction.
							    	 			Elfogadas.this.finish();
								     }
							     
							     }
							 	 }
						     else
						     { // nem sikerult	
						    	 // When success is false, the message is shown and the form is
						    	 // kept, so the user can try again.
						    	 Toast.makeText(Elfogadas.this.getApplication(), r_message, Toast.LENGTH_LONG).show();	
						     }
						} catch (JSONException e) {
							Toast.makeText(Elfogadas.this.getApplication(), "Hibás kapcsolódás", Toast.LENGTH_LONG).show();
						}
							 
			            }
			        });
			       
				   // Runs the request in the background; the reply comes back through the listener
				   // set above.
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
	
	/**
	 * Uses the ZXing IntentIntegrator to open a scanner with locked orientation; the scanned
	 * content returns through onActivityResult.
	 */
	private void ReadQrCode(){
		IntentIntegrator intentIntegrator = new IntentIntegrator(Elfogadas.this);
		intentIntegrator.setPrompt("Scan a barcode or QR Code");
		intentIntegrator.setOrientationLocked(true);
		intentIntegrator.initiateScan();
		}

	/**
	 * Looks up the scanned buyer with cmdid 8. Unlike felkuld, every path that gets no usable
	 * buyer calls finish, because without _pvasarlo_id nothing can be sent.
	 */
	public void LoadKep(String vasarloQR){
		boolean van_net = Default_function.isConnected(Elfogadas.this);
		if (van_net == true){
			boolean van_szerver = Default_function.isConnectedToServer();
			if (van_szerver == true){
				HashMap<String, String> senddata = new HashMap<String, String>();
				JSONObject post_data = new JSONObject();
				try {
					  JSONObject heads = new JSONObject();
					  heads.put("cmdid", "8");
					  heads.put("version", GlobalConstant._verzio);
					  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					  String currentDateandTime = sdf.format(new Date());
					  heads.put("dttm", currentDateandTime);
					  post_data.put("head", heads);

					  JSONObject datas = new JSONObject();
					  // The scanned text is sent as is; the server resolves it to a buyer.
					  datas.put("vasarloQR", vasarloQR);
					  post_data.put("data", datas);
				
				  	  } catch (JSONException e) {
				    	e.printStackTrace();
				  		}
				  senddata.put("json", post_data.toString());
			   	  
				  AsyncHttp asyncHttp = new AsyncHttp(
			                "POST", senddata, Elfogadas.this, true);
			        asyncHttp.setListener(new AsyncHttp.Listener() {
			            @Override
			            public void onResult(String result) {
						   JSONObject jObject;
						try {
							jObject = new JSONObject(result);
						    r_success=	 jObject.getBoolean("success");
						    r_error=	 jObject.getInt("error");
						    r_message= 	 jObject.getString("message");
						
						    if (r_success==true){
						    	 if (r_error == 1){
							    	  Toast.makeText(Elfogadas.this.getApplication(), r_message, Toast.LENGTH_LONG).show();
							    	  Elfogadas.this.finish();
							    	     }
							     else // mindjart az alkalmazas frissitero futtatasa
							     {
							    	 if (r_message.equals("van")){
										    JSONObject jObjectt = jObject.getJSONObject("adatok");
										    String url= 	 jObjectt.getString("url");
										    Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót"        , Elfogadas.this, url);    
							    	 }
							    	 if (r_message.equals("OK")){
							    		    	
							    		    	JSONObject jObjectt = jObject.getJSONObject("adatok");
							    		    	String base64String= 	 jObjectt.getString("kep");
							    				// The id is stored before the button is enabled, so
							    				// the first click already finds it, even if the
							    				// picture below fails to decode.
							    				_pvasarlo_id=			 jObjectt.getString("vasarlo_id");
							    				_elkuld.setEnabled(true);
							    		    	// the image arrives as a data URI; keep only the part after the comma.
							    		    	// Without the comma, or with bad Base64, the ImageView shows nothing.
							    		    	try {
								    		    	// For example, "data:image/png;base64,<payload>"
								    		    	// split on commas gives index 1 = "<payload>".
								    		    	String base64Image = base64String.split(",")[1];
								    		    	byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
								    		    	// decodeByteArray returns null for bytes that are
								    		    	// not an image, which also leaves the view empty.
								    		    	Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								    		    	_kepView.setImageBitmap(decodedByte);
							    		    	} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
							    		    		_kepView.setImageBitmap(null);
							    		    	}
							    	 }
							     }
							 	 }
						     else
						     { // nem sikerult	
						    	 Toast.makeText(Elfogadas.this.getApplication(), r_message, Toast.LENGTH_LONG).show();	
								 Elfogadas.this.finish();
						     }
						} catch (JSONException e) {
							Toast.makeText(Elfogadas.this.getApplication(), "Hibás kapcsolódás", Toast.LENGTH_LONG).show();
							Elfogadas.this.finish();
						}
							 
			            }
			        });
			       
				   asyncHttp.execute(GlobalConstant._URL_COM_PHP);
			}
			else
			{
           			Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
           			Elfogadas.this.finish();
			}
			
		}
		else
		{
           	Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
           	Elfogadas.this.finish();
		}

	}
    //  amikor visszater a QR code valtozoba
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// parseActivityResult returns null when the request code is not the integrator's, and that
		// case is handled by the outer else.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanningResult != null) {
			//we have a result
			if (scanningResult.getContents() == null){
				Toast.makeText(getBaseContext(), "Sikertelen", Toast.LENGTH_SHORT).show();
				Elfogadas.this.finish();
				}
				else
				{
			 	qr_success=true;
			 	_qrcode_read =scanningResult.getContents();
			 	String scanFormat = scanningResult.getFormatName(); 
			 	LoadKep(_qrcode_read);
			    }
			
			}
		else
		{
		 	Toast.makeText(getBaseContext(),"Sikertelen", Toast.LENGTH_SHORT).show();
		     finish();
		}
 	}


}
