/*
 * Shows the function menu as five tappable views, each of which opens one activity. Two of them,
 * identification (request code 1) and sale (request code 2), are started for a result and chained
 * in onActivityResult: a successful sale opens identification with its vasarlas_id, and a
 * successful identification opens the purchase screen.
 */
package com.braronex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FunkcioFragment extends Fragment implements  View.OnClickListener {

	 private View _vasarlas, _utalas, _eladas,_azonositas,_elfogadas;

	  @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 
	  setHasOptionsMenu(true);
			 
	  View view = inflater.inflate(R.layout.funkcio, container, false);
	
	  _vasarlas=view.findViewById(R.id.vasarlas);
	  _utalas=view.findViewById(R.id.utalas);
	  _eladas=view.findViewById(R.id.eladas);
	  _azonositas=view.findViewById(R.id.azonositas);
	  _elfogadas=view.findViewById(R.id.elfogadas);
	
	  _utalas.setOnClickListener(this);
	  _vasarlas.setOnClickListener(this);
	  _eladas.setOnClickListener(this);
	  _azonositas.setOnClickListener(this);
	  _elfogadas.setOnClickListener(this);
	        return view;
	    }

  @Override
  public void onClick(View v) {
   
		  // Dispatches on the view id, so each registered view opens its own activity; any other
		  // id does nothing.
		  switch (v.getId()) {
		    
		  case R.id.azonositas:  
				  Intent azonositas = new Intent(getContext(), Azonositas.class);
				  // Request code 1 brings Azonositas's answer back to onActivityResult.
				  startActivityForResult(azonositas, 1);
			  break;
		  case R.id.eladas:  
				  Intent eladas = new Intent(getContext(), Eladas.class);
				  startActivityForResult(eladas, 2);
			  break; 
			  
		  case R.id.utalas:  
			  	   Intent utalas = new Intent(getContext(), Utalas.class);
			       // Utalas, Vasarlas and Elfogadas return no result, so they are started without a request
			       // code.
			       startActivity(utalas);
			  break;
		  case R.id.vasarlas:  
			  	  Intent vasarlas = new Intent(getContext(), Vasarlas.class);
			  	  startActivity(vasarlas);
			  break;
		  case R.id.elfogadas:
			  	  Intent elfogadas = new Intent(getContext(), Elfogadas.class);
			  	  startActivity(elfogadas);
			  break;
	      default:
			  break;  
	    }
	  }
	  
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // After a successful sale, the returned intent must carry vasarlas_id, which is passed on to
	  // a new Azonositas started with code 1.
	  if (requestCode == 2) {
		  if(resultCode == Activity.RESULT_OK){    
	    	  Intent azonositas = new Intent(getContext(), Azonositas.class);
			  String vasarlas_id = data.getStringExtra("vasarlas_id");
			  azonositas.putExtra("vasarlas_id", vasarlas_id);
			  startActivityForResult(azonositas, 1);
		    }
	  }
	    // This is a separate if rather than else, and it handles the code 1 result whether
	    // Azonositas was started from the menu or by the code 2 chain above.
	    if (requestCode == 1) {
		  if(resultCode == Activity.RESULT_OK){    
	    	  Intent vasarlas = new Intent(getContext(), Vasarlas.class);
	    	  startActivity(vasarlas);
		    }
	    }
	    }
}
