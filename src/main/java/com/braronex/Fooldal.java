/*
 * Serves as the home screen after login: it greets the partner, shows the stored balance, and
 * holds two tabs (transactions and functions) in a ViewPager backed by PageAdapter. A Runnable on
 * a dedicated HandlerThread sends a cmdid 9 request for the partner, writes the returned balance
 * into GlobalConstant and the balance label, and then schedules itself 10 seconds later. Losing
 * the network or the server stops the polling until the activity is rebuilt. Each time the user
 * returns to the screen, onRestart calls recreate, which quits the old poll thread in onDestroy,
 * starts a fresh one in onCreate and shows a new greeting and balance.
 */
package com.braronex;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Fooldal extends FragmentActivity {
	private App Default_function = new App();
	// The poll runs on its own thread, so the server check does not block the screen
	private HandlerThread mPollThread = new HandlerThread("Fooldal");
	/**
	 * Bound to the poll thread's looper in startRepeating, so every post and removeCallbacks runs
	 * the poll on that thread; it stays null until then.
	 */
	private Handler mHandler;
	TextView _egyenleg;
	Integer r_error = 0;
	Boolean r_success=false;
	String  r_message;
	PageAdapter pageAdapter;
	ImageView  _logout;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.fooldal);
	     
	     TextView _udvozlo  = findViewById(R.id.udvozlo);
		 // Reads the static partner name, which must be set before this screen opens.
		 _udvozlo.setText("Üdvözlöm, "+ GlobalConstant._partner_nev+" !");
		 _egyenleg  = findViewById(R.id.egyenleg);
		 _logout=findViewById(R.id.logout);
		 _logout.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {

	    			Fooldal.this.finish();
	    				}      
	    	});
		 
		 // Shows the last stored balance at once, before the first poll answers.
		 _egyenleg.setText(GlobalConstant._akt_egyenleg+" STK");	
		 TabLayout _tab_layout =findViewById(R.id.tab_layout);
		 _tab_layout.addTab(_tab_layout.newTab().setText(R.string.tranzakciok)); 
		 _tab_layout.addTab(_tab_layout.newTab().setText(R.string.funkciok)); 
	
		 final ViewPager _viewPager = findViewById(R.id.viewPager);
		 // The adapter gets the tab count, which is two here, so it builds one page per tab.
		 _viewPager.setAdapter(pageAdapter = new PageAdapter(this, getSupportFragmentManager(), _tab_layout.getTabCount()));  
		 // The page listener moves the tab indicator and the tab listener below moves the page,
		 // keeping both in step whichever one the user touches.
		 _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tab_layout));
			_tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					_viewPager.setCurrentItem(tab.getPosition());
				}
			   
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
			    
				}
			   
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				
				}
			});
			startRepeating();	
	}
	  	
	 
	/**
	 * The first poll runs right away on the poll thread. run() then schedules itself again.
	 */
	private void startRepeating() {
		  // The thread must be started before getLooper is called. A HandlerThread can only be
		  // started once, so startRepeating is valid once per activity instance; recreate makes a
		  // new instance with a new thread.
		  mPollThread.start();
		  mHandler = new Handler(mPollThread.getLooper());
		  mHandler.post(mPollRunnable);	
		}
			
	private void stopRepeating() {
		  // Clears any pending delayed run; the callers return right after this call, so nothing
		  // schedules the poll again.
		  mHandler.removeCallbacks(mPollRunnable);
		}


	private Runnable mPollRunnable = new Runnable() {
		// Each run sends one balance request and, on success, posts itself again; the two
		// connectivity failure branches return early and skip that step.
		public void run() {
			 
			boolean van_net = Default_function.isConnected(Fooldal.this);
			if (van_net == true){
				boolean van_szerver = Default_function.isConnectedToServer();
				if (van_szerver == true){
					HashMap<String, String> senddata = new HashMap<String, String>();
					JSONObject post_data = new JSONObject();
					try {
						  JSONObject heads = new JSONObject();
						  heads.put("cmdid", "9");
						  heads.put("version", GlobalConstant._verzio);
						  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
						  String currentDateandTime = sdf.format(new Date());
						  heads.put("dttm", currentDateandTime);
						  post_data.put("head", heads);

						  JSONObject datas = new JSONObject();
						  // The request identifies the logged-in partner through the static id set
						  // at login.
						  datas.put("partner_id", GlobalConstant._partner_id);
						  post_data.put("data", datas);
						 
				  	  } catch (JSONException e) {
				    	e.printStackTrace();
				  		}
				  senddata.put("json", post_data.toString());
			   	  
				  AsyncHttp asyncHttp = new AsyncHttp(
			                "POST", senddata, Fooldal.this, false);
			        asyncHttp.setListener(new AsyncHttp.Listener() {
			            @Override
			            public void onResult(String result) {
						   JSONObject jObject;
						   Integer utalas_db;
						   String  akt_egyenleg="";
						try {
							jObject = new JSONObject(result);
						    r_success=	 jObject.getBoolean("success");
						    r_error=	 jObject.getInt("error");
						    r_message= 	 jObject.getString("message");
						
						    if (r_success==true){
						    	 if (r_error == 1){
							    	  Toast.makeText(Fooldal.this.getApplication(), r_message, Toast.LENGTH_LONG).show();
							    	     }
							     else // mindjart az alkalmazas frissitero futtatasa
							     {
							    	 if (r_message.equals("van")){
										    JSONObject jObjectt = jObject.getJSONObject("adatok");
										    String url= 	 jObjectt.getString("url");
										    Default_function.friisites_notifi("Új frissítés érhető el!", "Kérem telepítse a legújabb verziót"        , Fooldal.this, url);    
							    	 }
							    	 if (r_message.equals("OK")){
							    		 	JSONObject jObjectt = jObject.getJSONObject("adatok");
											// utalas_db is a count read from adatok; both branches
											// that test it are empty.
											utalas_db=    jObjectt.getInt("utalas_db");
											akt_egyenleg= jObjectt.getString("akt_egyenleg");	
											// SetAktEgyenleg writes a static field, so a new
											// instance is enough, and the label then reads the
											// value back from that field.
											GlobalConstant gl = new GlobalConstant();
											gl.SetAktEgyenleg(akt_egyenleg);
											
											_egyenleg.setText(GlobalConstant._akt_egyenleg+" STK");
											
							
											if (utalas_db>0) {
												}
												else
												{
												}	 
							    	 }
							     
							     }
							 	 }
						     else
						     { // nem sikerült	
						    	 // A reply with success false only shows a toast; polling
						    	 // continues.
						    	 Toast.makeText(Fooldal.this.getApplication(), r_message, Toast.LENGTH_LONG).show();	
						     }
						} catch (JSONException e) {
						}
							 
			            }
			        });
			       
				   asyncHttp.execute(GlobalConstant._URL_COM_PHP);
				}
				else
				{
           			// No server: the user is told once, and the repeat is cancelled before
           			// returning.
           			Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
           			stopRepeating();
           			return;
				}
				
			}
			else
			{
           	Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
           	stopRepeating();
           	return;
			}
		
		// Re-execute the Runnable after 10 seconds.
		mHandler.postDelayed(this, 10000);
		}	
	};

   @Override
   protected void onDestroy() {
       // Ends the poll when the screen closes (logout) or is rebuilt by recreate.
       mPollThread.quit();
       super.onDestroy();
   }

   @Override
   protected void onRestart() {
       super.onRestart();
       // A full rebuild on every return makes onDestroy quit the old poll thread and onCreate
       // start a new one, and it also refreshes the greeting and balance from GlobalConstant.
       recreate();
   }

}
