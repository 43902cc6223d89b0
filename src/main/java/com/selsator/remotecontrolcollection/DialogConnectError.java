/*
 * Shows the connect-error dialog. The back button closes it only when the launching intent allows
 * it. The help button always reopens MainActivity at navigation item 3 and closes the dialog.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogConnectError extends Activity {
    //Globals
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
    	    // CLEAR_TOP closes any activities above an existing MainActivity in the task, so help
    	    // returns to that instance.
    	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    this.startActivity(i);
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
            // A missing "finish" extra defaults to true, so back stays inert only when a caller
            // passes false explicitly.
            this.finish = mIntent.getBooleanExtra("finish", true);

        }
    }

}
