/*
 * Builds the wizard's review step. It reads the model's current page sequence from the hosting
 * activity, shows the page titles in a list, and maps a tapped row back to that page's key so the
 * activity can reopen it. It also inflates the guide's server controls and hands the IP field and
 * the scan and add buttons to the GuideActivity, wiring their clicks to the guide's search and add
 * methods. The host must implement Callbacks and also be a GuideActivity, since onCreateView casts
 * it to both.
 */
package com.selsator.remotecontrolcollection.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.GuideActivity;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.wizard.model.AbstractWizardModel;
import com.selsator.remotecontrolcollection.wizard.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The review step after the last page: lists the steps' titles (a tap opens that step again) and
 * holds the guide's server part, the IP field with the scan and add buttons.
 */
public class ReviewFragment extends ListFragment {
    private View myFragmentView;
    /**
     * Snapshot of the page sequence taken in onCreateView. List row positions index into it, so it
     * must stay in step with the titles given to the adapter.
     */
    private List<Page> mPageSequence;

    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.guide_review, container, false);

        // Throws ClassCastException if the host activity does not implement Callbacks.
        mPageSequence = ((Callbacks) getActivity()).onGetModel().getCurrentPageSequence();
        List<String> titles = new ArrayList<String>();
        for (Page page : mPageSequence) {
            titles.add(page.getTitle());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));

        // The server views belong to the guide, which scans and adds with them.
        final GuideActivity guide = (GuideActivity) getActivity();
        // These views are stored on the guide, not here, so the guide's scan and add code reads
        // and writes them directly. They are replaced each time this view is inflated again.
        guide.textServerIp = (TextView) myFragmentView.findViewById(R.id.text_guide_server_ip);
        guide.btn_scan = (Button) myFragmentView.findViewById(R.id.btn_guide_scan);
        guide.btn_add = (Button) myFragmentView.findViewById(R.id.btn_guide_add);
        guide.btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guide.searchServer(true);
            }
        });
        guide.btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guide.addServer();
            }
        });

        return myFragmentView;
    }

    /**
     * A row's position equals its index in mPageSequence because the adapter was built from that
     * list in the same order. For example, tapping the second row passes the second page's key.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((Callbacks) getActivity()).onEditScreenAfterReview(mPageSequence.get(position).getKey());
    }
}
