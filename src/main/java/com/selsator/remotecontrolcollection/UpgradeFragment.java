/*
 * Upgrade screen with cards for purchasable features and a field for an unlock code. onClick
 * dispatches each button to one action in globalClass.purchases or the network helper: asking a
 * server to open the code page, checking, resetting, or starting a purchase. Every action except
 * the device-ID shortcut is then recorded through trackEvent. updateInfo keeps the cards and the
 * reset button in line with the current purchase and code state. It runs once in onCreateView and
 * again whenever a code check reports back. onResume sets billing up on every resume, and
 * onDestroy disposes the purchase helper, so billing is set up again the next time the screen
 * resumes.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class UpgradeFragment extends Fragment {

    private EditText editTextCode;
    private Button btnReset;
    GlobalClass globalClass;
    private RelativeLayout cardThanks, cardAds, cardPro, cardLive, cardMedia, cardSlideshow;
    private View myFragmentView;

    public UpgradeFragment() {
    }

    /**
     * Buttons are matched by identity against views found in getView(), so this needs a live view
     * and the fields bound in onCreateView.
     */
    public void onClick(View v) {
        if (v == getView().findViewById(R.id.btn_upgrade_get_code)) {
            // With a live server connection, the command prefix and page address go out as UTF-8
            // in a one-element array of byte arrays. Without one, a dialog explains how to get the
            // code instead. The event is tracked in both cases.
            if (globalClass.network.isConnected) {
                // connected to a running server, let it open the code page
                byte[] code_bytes = DataHelper.encodeUTF8(NetworkHelper.cmd_process_string + "http://code.vendor.example/?ref=rcc");
                globalClass.network.sendTcpFeedback(this.getActivity().getApplication(), new byte[][]{code_bytes});
            } else {
                // no connection to running server found
                UiHelper.showDialog(getString(R.string.upgrade_get_code), getString(R.string.upgrade_get_code_description), getActivity());
            }
            globalClass.trackEvent("ui_action", "btn_upgrade", "code_get", null);
        } else if (v == getView().findViewById(R.id.btn_upgrade_check)) {
            String code = editTextCode.getText().toString();
            // Entering exactly "deviceid" skips code checking. It opens a chooser for an email
            // whose body holds the device ID, then returns before checkCode and tracking.
            if (code.equals("deviceid")){
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("plain/text");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
                Email.putExtra(Intent.EXTRA_SUBJECT, "Device ID");
                Email.putExtra(Intent.EXTRA_TEXT, "My device ID is: [" + DataHelper.getDeviceId(globalClass) + "]. My issue:\n\n\n");
                startActivity(Intent.createChooser(Email, "Send Device ID"));
                return;
            }
            // The no-argument Handler binds to the calling thread's Looper. Any message it
            // receives just refreshes the cards, and the message content is ignored.
            Handler responseCallback = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    updateInfo();
                }
            };

            globalClass.purchases.checkCode(editTextCode.getText().toString(), getActivity(), globalClass, responseCallback);
            globalClass.trackEvent("ui_action", "btn_upgrade", "code_check", null);
        } else if (v == getView().findViewById(R.id.btn_upgrade_reset)) {
            // Reset removes both stored values, "code" and "code_registered". It clears the field
            // and disables the tapped reset button before calling unlockRemotes.
            DataHelper.deletePreference("code", getActivity().getApplication());
            DataHelper.deletePreference("code_registered", getActivity().getApplication());
            editTextCode.setText("");
            v.setEnabled(false);
            globalClass.purchases.unlockRemotes(getActivity());
            globalClass.trackEvent("ui_action", "btn_upgrade", "code_reset", null);
        } else if (v == getView().findViewById(R.id.btn_upgrade_pro)) {
            // Each purchase branch passes the host MainActivity's purchaseFinishedListener, so the
            // cast throws if another activity hosts this fragment.
            globalClass.purchases.purchasePro(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);
            globalClass.trackEvent("ui_action", "btn_upgrade", "upgrade_pro", null);
        } else if (v == getView().findViewById(R.id.btn_upgrade_live)) {
            globalClass.purchases.purchaseLive(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);
            globalClass.trackEvent("ui_action", "btn_upgrade", "upgrade_live", null);
        } else if (v == getView().findViewById(R.id.btn_upgrade_media)) {
            globalClass.purchases.purchaseMedia(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);
            globalClass.trackEvent("ui_action", "btn_upgrade", "upgrade_media", null);
        } else if (v == getView().findViewById(R.id.btn_upgrade_slideshow)) {
            globalClass.purchases.purchaseSlideshow(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);
            globalClass.trackEvent("ui_action", "btn_upgrade", "upgrade_slideshow", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.upgrade, container, false);
        // With ADJUST_RESIZE the window content is resized when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        globalClass = (GlobalClass)getActivity().getApplicationContext();

        cardThanks = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_thanks);
        cardAds = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_ads);
        cardPro = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_pro);
        cardLive = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_live);
        cardMedia = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_media);
        cardSlideshow = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_slideshow);

        editTextCode = (EditText) myFragmentView.findViewById(R.id.edit_upgrade_code);
        btnReset = (Button) myFragmentView.findViewById(R.id.btn_upgrade_reset);
        // updateInfo reads every card, the code field and the reset button, so it must come after
        // all of them are bound.
        updateInfo();

        return myFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception during disposal is caught and ignored, so onDestroy completes either way
        // and the helper field is cleared unless that exception came first.
        try {
            if (globalClass.purchases.purchase_helper != null) {
                globalClass.purchases.purchase_helper.dispose();
            }
            globalClass.purchases.purchase_helper = null;

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        globalClass.purchases.setupBilling(getActivity());
    }

    /**
     * Card visibility changes only when getAppLicense() is non-zero, and cards are only hidden
     * here, apart from the thanks card. Pro hides every offer card and shows thanks. Each single
     * feature hides its own card and the ads card. For example, with only Live bought, the ads and
     * live cards disappear while pro, media and slideshow stay.
     */
    public void updateInfo() {
        if (globalClass.purchases.getAppLicense() != 0) {
            if (globalClass.purchases.isPurchasedPro()){
                cardAds.setVisibility(View.GONE);
                cardPro.setVisibility(View.GONE);
                cardLive.setVisibility(View.GONE);
                cardMedia.setVisibility(View.GONE);
                cardSlideshow.setVisibility(View.GONE);
                cardThanks.setVisibility(View.VISIBLE);
            }

            if (globalClass.purchases.isPurchasedLive()) {
                cardAds.setVisibility(View.GONE);
                cardLive.setVisibility(View.GONE);
            }
            if (globalClass.purchases.isPurchasedMedia()){
                cardAds.setVisibility(View.GONE);
                cardMedia.setVisibility(View.GONE);
            }
            if (globalClass.purchases.isPurchasedSlideshow()){
                cardAds.setVisibility(View.GONE);
                cardSlideshow.setVisibility(View.GONE);
            }
        }
        // A stored code replaces the field text with the active-code message and enables reset.
        // Without one, reset is disabled; findViewById on the button returns the button itself,
        // since the id is its own.
        if (DataHelper.getPreference("code", getActivity().getApplication()) != null) {
            editTextCode.setText(getString(R.string.upgrade_activate_isactive));
            btnReset.setEnabled(true);
        } else {
            btnReset.findViewById(R.id.btn_upgrade_reset).setEnabled(false);
        }
    }

}
