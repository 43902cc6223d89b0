/*
 * Upgrade prompt whose two buttons both reopen MainActivity with CLEAR_TOP and then close the
 * dialog: OK opens navigation item 4, cancel opens item 1.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogUpgrade extends Activity {
    
	//Listener
	public void onClick(View v) {
		if (v == findViewById(R.id.btn_dialog_ok)) {
        	Intent i = new Intent(this, MainActivity.class);
    	    i.putExtra("navigationItemIndex", 4);
    	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    this.startActivity(i);
    	    finish();
        } else if (v == findViewById(R.id.btn_dialog_cancel)) {
        	Intent i = new Intent(this, MainActivity.class);
    	    i.putExtra("navigationItemIndex", 1);
    	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    this.startActivity(i);
    	    finish();
        }
	}
    
    //Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No intent extras are read, so every launch behaves the same.
        setContentView(R.layout.dialog_upgrade);
    }

}
