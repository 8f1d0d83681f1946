/*
 * Holds app-wide settings as static strings that other screens read directly. The instance setters
 * write those statics, so any instance, even one created with new, changes the shared values.
 * onCreate stores the Application object that getInstance returns, which is null until the
 * Application has been created.
 */
package com.braronex;

import android.app.Application;

public class GlobalConstant extends Application{

	private static final String SYNC  	="Auth.txt";
	public static final String _URL_PHP="http://www.company.example";
	// The one server endpoint; the system property braronex.url points it elsewhere.
	public static final String _URL_COM_PHP=System.getProperty("braronex.url", "https://server.example/app/android_ver2.php");
	
	
	public static final String _Prefs_name="BraronexApp"; 
	public static String _verzio            ="";
	public static String _app_neve       	="";
	public static String _partner_id       	="";
	public static String _partner_nev       ="";
	public static String _akt_egyenleg      ="";
	
	public static GlobalConstant getInstance(){
	    // Returns null if called before the Application's onCreate has run.
	    return singleton;
	}
    
	public void SetVerzio(String vverzio) {
	      _verzio = vverzio;
	}
	public void SetAppneve(String aapp_neve) {
	      _app_neve = aapp_neve;
	}
	public void SetPartnerId(String partner_id) {
	      _partner_id = partner_id;
	}
    public void SetPartnerNev(String partner_nev) {
	      _partner_nev = partner_nev;
	}
    public void SetAktEgyenleg(String akt_egyenleg) {
	      _akt_egyenleg = akt_egyenleg;
	}
	 
	@Override
	public void onCreate(){
	    super.onCreate();
	    singleton = this;
      }
	/**
	 * Assigned only in onCreate, once the platform has created the Application.
	 */
	private static GlobalConstant singleton;
	

}
