/*
 * Shows the help screen and acts on taps on its cards and buttons. One opens the setup guide, two
 * open web pages whose addresses come from string resources, and two open a mail chooser with a
 * prefilled feedback or support message. onCreateView inflates the layout and caches the
 * GlobalClass that onClick needs.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;

public class HelpFragment extends Fragment {
	private View myFragmentView;
	GlobalClass global;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		myFragmentView = inflater.inflate(R.layout.help, container, false);
		global = (GlobalClass) getActivity().getApplicationContext();

		return myFragmentView;
	}

	// looks all the buttons for an onClick event
	public void onClick(View v) {
	    // The tapped view is matched by identity against views looked up in this fragment's
	    // layout. A view that matches none of them is ignored.
	    if (v == getView().findViewById(R.id.help_card_setup)) {
            global.showSetupGuide();
        } else if (v == getView().findViewById(R.id.help_card_troubleshooting)) {
			Log.d(GlobalClass.TAG,"Troubleshooting");
			NetworkHelper.openWebsite(getString(R.string.url_troubleshooting),getActivity());
        } else if (v == getView().findViewById(R.id.help_card_faq)) {
			NetworkHelper.openWebsite(getString(R.string.url_faq),getActivity());
		} else if (v == getView().findViewById(R.id.btn_help_feedback)) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
			// The body carries the app name, version, device model and Android release, so the
			// recipient sees the setup the message comes from.
			email.putExtra(Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and want to give the following feedback:\n\n\n\n");
			startActivity(Intent.createChooser(email, "Send feedback"));
		} else if (v == getView().findViewById(R.id.btn_help_support)) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
			email.putExtra(Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and need some support. My Problem is:\n\n\n\n");
			startActivity(Intent.createChooser(email, "Ask for support"));
		}
	}
}
