/*
 * Behaves like the connect-error dialog and inflates the same dialog_connect_error layout. Back
 * closes it only if the intent's "finish" extra allows it. Help jumps to MainActivity item 3.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogNetworktError extends Activity {
    boolean finish = true;

	//Listener
	public void onClick(View v) {
		if (v == findViewById(R.id.btn_dialog_back)) {
			if (finish) {
				finish();
			}
        } else if (v == findViewById(R.id.btn_dialog_help)) {
        	Intent i = new Intent(this, MainActivity.class);
    	    i.putExtra("navigationItemIndex", 3);
    	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    this.startActivity(i);
    	    // Help closes the dialog whatever the finish flag holds; that flag only guards the
    	    // back button.
    	    finish();
        }
	}
    
    //Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_error);
        
        //Intent
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // Defaults to true when the extra is absent.
            finish = mIntent.getBooleanExtra("finish", true);
        }
    }
    
}
