/*
 * Shows the connect-success layout as its own activity; a click on the OK button is the only event
 * that finishes it, returning to the screen below.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class DialogConnectSuccess extends Activity {

	//Listener
	public void onClick(View v) {
		if (v == findViewById(R.id.btn_dialog_ok)) {
			finish();
		}
	}

	//Activity methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_connect_success);
	}

}
