/*
 * Gives the screen for controlling media playback on the server. When its view is created it sends
 * a three-byte UDP command that switches the server to media mode, then loads an ad and sets up
 * the action bar. Each button sends one command over the TCP feedback call, passing the
 * application. The launch buttons send a process-string command carrying a web address in UTF-8.
 * On every resume, purchase rights for the "media" remote are checked, and the upgrade screen
 * opens when the remote is not allowed.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;

public class RemoteMediaFragment extends Fragment {

	private View myFragmentView;
	private ActionBar actionBar;
	GlobalClass global;
	private AdView adView;
	
	
	public RemoteMediaFragment(){}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	myFragmentView = inflater.inflate(R.layout.remote_media, container, false);
        
		getActivity().setTitle(R.string.remote_media);
   	 	
		global = (GlobalClass) getActivity().getApplicationContext();
		
		// tell the server what kind of remote has been selected
		byte[] settings = {NetworkHelper.cmd_command, NetworkHelper.cmd_control, NetworkHelper.cmd_media};
		global.network.sendUdp(settings);
		
		initAd();
		setupActionBar();

       return myFragmentView;
    }
    
    /**
     * Matches the clicked view by identity against each button's id. Playback and volume buttons
     * send a single predefined command, while launch buttons build the command text at run time.
     */
    public void onClick(View v) {

    	if (v == getView().findViewById(R.id.media_prev)) { 
    		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_prev);
       	}
       	else if (v == getView().findViewById(R.id.media_play)) { 
       		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_play);
       	}
       	else if (v == getView().findViewById(R.id.media_next)) { 
       		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_next);
       	}
       	else if (v == getView().findViewById(R.id.media_vol_down)) { 
       		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_voldown);
       	}
       	else if (v == getView().findViewById(R.id.media_vol_mute)) { 
       		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_mute);
       	}
       	else if (v == getView().findViewById(R.id.media_vol_up)) { 
       		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_volup);
       	}
       	else if (v == getView().findViewById(R.id.media_launch_vibes)) {
       		// The process-string prefix plus the address is encoded to UTF-8 bytes, so this call
       		// takes a byte array instead of a single command value.
       		byte[] data = DataHelper.encodeUTF8(NetworkHelper.cmd_process_string + "http://radio-site.example/?ref=rcc");
       		global.network.sendTcpFeedback(getActivity().getApplication(), data);
       	}
       	else if (v == getView().findViewById(R.id.media_launch_soundcloud)) {
       		byte[] data = DataHelper.encodeUTF8(NetworkHelper.cmd_process_string + "http://soundcloud.com");
       		global.network.sendTcpFeedback(getActivity().getApplication(), data);
       	}
       	else if (v == getView().findViewById(R.id.media_launch_player)) { 
       		global.network.sendTcpFeedback(getActivity().getApplication(), NetworkHelper.cmd_media_launch);
       	}
    }
    
   
	@Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Because the check runs on every resume, coming back to this screen repeats it.
    	checkLicense();
    }
	
    
    public void checkLicense() {
		Remote remote = global.getRemoteByName("media");
		// The remote is looked up by the name "media", and the purchase state decides whether it
		// may be used.
		if (!global.purchases.canUseRemote(remote)) {
			Intent dialog = new Intent(getActivity(), DialogUpgrade.class);
			// NO_HISTORY keeps the upgrade screen off the back stack. If the user leaves it
			// without upgrading, the next resume brings it back.
			dialog.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(dialog);
		}
    }
    
    
    
	public void setupActionBar(){
		 try {
			actionBar = getActivity().getActionBar();
			// Any exception, such as a null action bar, is swallowed, so the screen opens without
			// the up arrow.
			actionBar.setDisplayHomeAsUpEnabled(true);	
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
        // adView is only set when initAd loaded an ad.
        if (adView != null) {
          adView.destroy();
        }
        super.onDestroy();
    }
    
	
	
	public void initAd() {
    	LinearLayout layoutAdmob = (LinearLayout) this.myFragmentView.findViewById(R.id.layout_ad);
    	
    	// An ad is built only when the purchase state still shows ads and the layout has an ad
    	// container.
    	if (global.purchases.showAds() && layoutAdmob != null) {
    		Log.d(this.getTag(), "loading ad");
    		// This screen always uses the leaderboard size with the large-banner id, whatever the
    		// pane layout.
    		adView = new AdView(this.getActivity(), AdSize.IAB_LEADERBOARD, GlobalClass.admobLargeBannerId);
        	
        	layoutAdmob.addView(adView);
    		AdRequest adRequest = new AdRequest();
    		adRequest.setGender(AdRequest.Gender.MALE);
    		adView.loadAd(adRequest);
    	}
	}

}
