/*
 * Turns the screen into a remote keyboard that sends typed text and named keys to the server over
 * UDP. When its view is created it sends a three-byte command that switches the server to keyboard
 * mode, then finds its widgets, attaches the key and text listeners, sets up the action bar and
 * may load an ad. Text goes out either on every edit, when the live toggle is on, or on Enter or
 * the send button. Each send clears the field. The soft keyboard is shown on resume and hidden on
 * pause.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;

public class RemoteKeyboardFragment extends Fragment {

	/**
	 * Kept so that initAd, showAd and hideAd can look up the ad container after onCreateView
	 * returns.
	 */
	private View myFragmentView;
	private ActionBar actionBar;
	EditText editText;
	ToggleButton toggleLive;
	ImageButton btnSend;
	GlobalClass global;
	private AdView adView;
	
	public RemoteKeyboardFragment(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	myFragmentView = inflater.inflate(R.layout.remote_keyboard, container, false);
        
		getActivity().setTitle(R.string.remote_keyboard);
   	 	
		// The application object is cast to GlobalClass and supplies the shared network sender and
		// purchase state used below.
		global = (GlobalClass) getActivity().getApplicationContext();
		
		// tell the server what kind of remote has been selected
		byte[] settings = {NetworkHelper.cmd_command, NetworkHelper.cmd_control, NetworkHelper.cmd_keyboard};
		global.network.sendUdp(settings);
		
		editText = (EditText) myFragmentView.findViewById(R.id.edit_focus);
		toggleLive = (ToggleButton) myFragmentView.findViewById(R.id.btn_live);
		btnSend = (ImageButton) myFragmentView.findViewById(R.id.btn_send);
		// Focus goes to the field so that the keyboard shown in onResume types into it.
		editText.requestFocus();
		
		setKeyListeners();
		setupActionBar();
		
		initAd();

        return myFragmentView;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	hideKeyboard();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	showKeyboard();
    }
        
    private void hideKeyboard() {
	    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses the field's window token, so it works only while the field is attached to a window.
	    mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    private void showKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
              Context.INPUT_METHOD_SERVICE);
    	if (imm != null) {
    	    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
    	                        InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }
    
    public void sendMessage(String input) {
        // Every message, text or a bracketed key name such as "<Enter>", gets the keyboard-string
        // prefix before UTF-8 encoding. Clearing the field fires afterTextChanged again with empty
        // text, which hides the send button.
        byte[] data = DataHelper.encodeUTF8(NetworkHelper.cmd_keyboard_string + input);
        global.network.sendUdp(data);
        try {
        	editText.setText("");		
        } catch (Exception e) {
		}
	}
    
    public void setKeyListeners() {
		
		editText.setOnKeyListener(new OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                if (keyCode == KeyEvent.KEYCODE_DEL){
	                	// In live mode each delete goes to the server and the event is consumed,
	                	// so the local field is not edited.
	                	if (toggleLive.isChecked()) {
                        	sendMessage("<Back>");
                        	return true;
                    	} else if (editText.length() == 0) {
                            sendMessage("<Back>");
                            return true;
                        }
	                }
	                else if(keyCode == KeyEvent.KEYCODE_ENTER){
	                	// Enter flushes any buffered text first, which also clears the field, then
	                	// sends "<Enter>". The event is always consumed so no newline is inserted.
	                	if (editText.length() > 0) {
                            sendMessage(editText.getText().toString());
                        }
	                	sendMessage("<Enter>");
	                	return true;
	                }
	            }
	            return false;
	        }
	    });
		
		editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" in live mode sends prefix+"a" and clears the field. The re-entrant
                // call then sees length 0 and hides the send button.
                if (editText.length() > 0) {
                	if (toggleLive.isChecked()) {
                        sendMessage(editText.getText().toString());
                    } else {
                    	btnSend.setVisibility(View.VISIBLE);
                    }
                } else {
                	btnSend.setVisibility(View.GONE);
                }
            }
        });
    }
    
    public void onClick(View v) {
       	// Matches the clicked view by identity against views looked up by id in the fragment's
       	// layout, one id per branch.
       	if (v == getView().findViewById(R.id.btn_send)) { 
       		if (editText.length() > 0) {
                sendMessage(editText.getText().toString());
            }
       	}
       	else if (v == getView().findViewById(R.id.btn_live)) {
       		// The send button is needed only in buffered mode, so it is hidden while live is on
       		// and shown otherwise.
       		if (toggleLive.isChecked()) {
           		btnSend.setVisibility(View.GONE);
            } else {
            	btnSend.setVisibility(View.VISIBLE);
            }
       	}
       	else if (v == getView().findViewById(R.id.btn_ctrl)) {
       		// A toggle's checked state has already flipped when the click is handled, so checked
       		// means the modifier is now held and a "down" message is sent. Unchecked sends "up".
       		if (((ToggleButton) v).isChecked()) {
                sendMessage("<ctrl>down");
       		} else {
       			sendMessage("<ctrl>up");
       		}
       	}
       	else if (v == getView().findViewById(R.id.btn_alt)) {
       		if (((ToggleButton) v).isChecked()) {
                sendMessage("<alt>down");
       		} else {
       			sendMessage("<alt>up");
       		}
       	}
       	else if (v == getView().findViewById(R.id.btn_shift)) {
       		if (((ToggleButton) v).isChecked()) {
                sendMessage("<shift>down");
       		} else {
       			sendMessage("<shift>up");
       		}
       	}
       	else if (v == getView().findViewById(R.id.btn_del)) {
       		sendMessage("<del>");
       	}
        else if (v == getView().findViewById(R.id.btn_win)) {
       		sendMessage("<win>");
       	}
        else if (v == getView().findViewById(R.id.btn_esc)) {
       		sendMessage("<esc>");
       	}
        else if (v == getView().findViewById(R.id.btn_tab)) {
       		sendMessage("<tab>");
       	}
        else if (v == getView().findViewById(R.id.btn_up)) {
       		sendMessage("<up>");
       	}
        else if (v == getView().findViewById(R.id.btn_down)) {
       		sendMessage("<down>");
       	}
        else if (v == getView().findViewById(R.id.btn_left)) {
       		sendMessage("<left>");
       	}
        else if (v == getView().findViewById(R.id.btn_right)) {
       		sendMessage("<right>");
       	}
        else if (v == getView().findViewById(R.id.btn_return)) {
       		sendMessage("<Enter>");
       	}
        else if (v == getView().findViewById(R.id.btn_back)) {
       		sendMessage("<Back>");
       	}
    }
    
	
	public void setupActionBar(){
		 try {
			actionBar = getActivity().getActionBar();
			// Any exception here, such as a null action bar, is swallowed, so the screen still
			// opens without the up arrow.
			actionBar.setDisplayHomeAsUpEnabled(true);	
		} catch (Exception e) {
		}
	}
	
    @Override
	public void onDestroy() {
        // adView stays null when no ad was created, either because ads are off or because the
        // layout lacks the container.
        if (adView != null) {
          adView.destroy();
        }
        super.onDestroy();
    }
    
    public void showAd() {
    	LinearLayout layoutAdmob = (LinearLayout) this.myFragmentView.findViewById(R.id.layout_ad);
    	// Both showAd and hideAd do nothing when the layout has no ad container.
    	if (layoutAdmob != null) {
    		layoutAdmob.setVisibility(android.view.View.VISIBLE);
    	}
    }
    
    public void hideAd() {
    	LinearLayout layoutAdmob = (LinearLayout) this.myFragmentView.findViewById(R.id.layout_ad);
    	if (layoutAdmob != null) {
    		layoutAdmob.setVisibility(android.view.View.GONE);
    	}
    }
    
    public void initAd() {
    	LinearLayout layoutAdmob = (LinearLayout) this.myFragmentView.findViewById(R.id.layout_ad);
    	if (global.purchases.showAds() && layoutAdmob != null) {
    		Log.d(this.getTag(), "loading ad");
    		// Multi-pane layouts get the wider leaderboard unit with the large-banner id;
    		// single-pane layouts get the standard banner.
    		if (global.isMultiPane) {
    			adView = new AdView(this.getActivity(), AdSize.IAB_LEADERBOARD, GlobalClass.admobLargeBannerId);
    		} else {
    			adView = new AdView(this.getActivity(), AdSize.BANNER, GlobalClass.admobSmallBannerId);
    		}
        	
        	// The view joins the container before the request, so a loaded ad appears in place.
        	layoutAdmob.addView(adView);
    		AdRequest adRequest = new AdRequest();
    		adRequest.setGender(AdRequest.Gender.MALE);
    		adView.loadAd(adRequest);
    	}
    }
}
