/*
 * Creates itself with the page key stored in its arguments. When its view is built, it asks the
 * hosting activity, through PageFragmentCallbacks, for the page with that key. It then fills the
 * title, description and image from that page.
 */
package com.selsator.remotecontrolcollection.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.wizard.model.BranchPage;

/**
 * Shows a BranchPage: its title, description and drawable. The page comes from the hosting
 * activity by the key in the arguments.
 */
public class BranchFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private View myFragmentView;

    public static BranchFragment create(String key) {
        Bundle args = new Bundle();
        // The key goes into the arguments rather than a field, so the framework restores it when
        // the fragment is recreated.
        args.putString(ARG_KEY, key);

        BranchFragment fragment = new BranchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.guide_page, container, false);
        // The activity must implement PageFragmentCallbacks and return a BranchPage for this key;
        // otherwise the casts throw ClassCastException.
        BranchPage page = (BranchPage) ((PageFragmentCallbacks) getActivity()).onGetPage(getArguments().getString(ARG_KEY));

        ((TextView) myFragmentView.findViewById(R.id.page_title)).setText(page.getTitle());
        ((TextView) myFragmentView.findViewById(R.id.page_description)).setText(page.getDescription());
        ((ImageView) myFragmentView.findViewById(R.id.page_image)).setImageResource(page.getDrawableId());

        return myFragmentView;
    }
}
