/*
 * Runs the setup guide as a step-by-step pager built from GuideModel's page sequence, with one
 * review page after the last step, and lets the user add a PC server and connect to it. The model
 * reports changes through ModelCallbacks. onPageTreeChanged and onPageDataChanged then recompute
 * the cut-off page, which limits how far MyPagerAdapter lets the user go, and updateBottomBar
 * restyles the Next and Prev buttons. searchServer fills the shared server field and the IP text
 * view from a network scan, and addServer later reads both to store the server, connect, and
 * return to MainActivity on success.
 */
package com.selsator.remotecontrolcollection;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.wizard.model.AbstractWizardModel;
import com.selsator.remotecontrolcollection.wizard.model.ModelCallbacks;
import com.selsator.remotecontrolcollection.wizard.model.Page;
import com.selsator.remotecontrolcollection.wizard.ui.PageFragmentCallbacks;
import com.selsator.remotecontrolcollection.wizard.ui.ReviewFragment;
import com.selsator.remotecontrolcollection.wizard.ui.StepPagerStrip;

import java.util.Date;
import java.util.List;

public class GuideActivity extends FragmentActivity implements
        PageFragmentCallbacks,
        ReviewFragment.Callbacks,
        ModelCallbacks {
    /**
     * Result of the last network scan. searchServer's handler sets it, and resets it to null when
     * the scan yields nothing usable; addServer reads it for the server name.
     */
    Server server;

    private ViewPager mPager;
    private MyPagerAdapter mPagerAdapter;

    /**
     * True after onEditScreenAfterReview jumps back to a page. Next then returns straight towards
     * the review page and shows the review label. Any later page change that is not swallowed
     * clears it.
     */
    private boolean mEditingAfterReview;

    private AbstractWizardModel mWizardModel;
    /**
     * Set just before a programmatic page jump whose onPageSelected must not clear
     * mEditingAfterReview. The listener resets it on the first event it swallows.
     */
    private boolean mConsumePageSelectedEvent;

    private Button mNextButton;
    private Button mPrevButton;

    /**
     * Pages currently shown as steps, refreshed from the model in onPageTreeChanged. The review
     * page is not in this list, so pager position size() is the review page.
     */
    private List<Page> mCurrentPageSequence;
    private StepPagerStrip mStepPagerStrip;

    private GlobalClass global;

    public Button btn_scan;
    public Button btn_add;
    public TextView textServerIp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide);
        global = (GlobalClass) getApplicationContext();


        mWizardModel = new GuideModel(this,global);
        global.trackEvent("ui_action", "guide", "setup_show", null);
        if (savedInstanceState != null) {
            Log.d(GlobalClass.TAG, "restoring state");
        }

        mWizardModel.registerListener(this);
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is attached while mCurrentPageSequence is still null, which is why getCount
        // returns 0 in that case.
        mPager.setAdapter(mPagerAdapter);
        mStepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        mStepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps a tap on the strip to the last page the adapter exposes, so steps past
                // the cut-off can't be reached. For example, with a count of 3, a tap on position
                // 3 selects position 2.
                position = Math.min(mPagerAdapter.getCount() - 1, position);
                if (mPager.getCurrentItem() != position) {
                    mPager.setCurrentItem(position);
                }
            }
        });

        mNextButton = (Button) findViewById(R.id.next_button);
        mPrevButton = (Button) findViewById(R.id.prev_button);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mStepPagerStrip.setCurrentPage(position);

                // A page change caused by onEditScreenAfterReview is swallowed once here, so it
                // keeps the editing-after-review mode that was just set.
                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false;
                    return;
                }

                mEditingAfterReview = false;
                updateBottomBar();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position size() is the review page, where the button reads Finish and closes the
                // guide.
                if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
                    finish();
                } else {
                    if (mEditingAfterReview) {
                        // While editing after review, Next skips the remaining steps and goes to
                        // the last reachable page. That is the review page when no required step
                        // is incomplete.
                        mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
                    } else {
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                    }
                }
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prev is invisible on the first page (see updateBottomBar), so it never asks for
                // position -1.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });

        // Loads the page sequence and cut-off before the first updateBottomBar. updateBottomBar
        // reads mCurrentPageSequence and needs it set.
        onPageTreeChanged();
        updateBottomBar();
    }

    /**
     * The name falls back from the scanned name (none without a successful scan) to the current
     * Wi-Fi SSID, then to "PC". Any exception leaves name and IP empty so the check below shows
     * the invalid-server dialog.
     */
    public void addServer() {
        String serverName;
        String ip;
        try {
            if (server != null && server.name != null) {
                serverName = server.name;
            } else if (NetworkHelper.getCurrentSsid(this) != null){
                serverName = NetworkHelper.getCurrentSsid(this);
            } else {
                serverName = "PC";
            }

            ip = textServerIp.getText().toString();
        } catch (Exception e) {
            Log.d(GlobalClass.TAG, e.toString());
            serverName = "";
            ip = "";
        }

        // Both the name and the typed IP must pass the helper checks. Otherwise only the dialog is
        // shown, and nothing is stored or sent.
        if (!NetworkHelper.isValidServerName(serverName) || !NetworkHelper.isValidServerIp(ip)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.server_invalid_description)
                    .setTitle(R.string.server_invalid_title);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // everything seems right, add the server and try to connect
        global.trackEvent("ui_action", "guide", "setup_connect", null);
        global.addServer(serverName,ip);

        try {
            // Takes the last entry of global.servers as the one just added, and points
            // global.network at its IP before sending the connect package.
            Server server = global.servers.get(global.servers.size() - 1);
            global.network.server_ip = server.ip;
            if (global.network.sendConnectPackage(global)) { // successful connection
                // The connection count and lastConnection are written back through global.sql.
                // HomeFragment ranks its recent servers by lastConnection.
                server.connections = server.connections + 1;
                server.lastConnection = new Date();
                // overwrite the old information in the sql-database
                global.sql.updateServer(server);
                // if connected successfully return to the MainActivity and show the remote
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("navigationItemIndex", 1);
                startActivity(i);
                finish();
            } else { // there was an error
                global.showConnectError();
            }
        } catch (Exception ex) {
            // there was an error
            ex.printStackTrace();
            global.showConnectError();
        }
    }

    /**
     * Starts a scan through global.scanNetwork and handles the result in a Handler bound to the
     * calling thread's looper. The handler reads the name from the "cmd" byte array and the IP
     * from "ip" in the message bundle. Either value passing its check counts as success, and a
     * valid IP is also written into textServerIp for addServer. showErrorMessage decides whether a
     * failed scan shows the connect error.
     */
    public void searchServer(Boolean showErrorMessage) {
        // check server data if there couldn't be any troubles
        Handler handler = new Handler() {
            public void handleMessage(Message message) {
                Boolean searchedSuccessfully = false;
                // A fresh Server replaces the previous result on every message, so fields from an
                // earlier scan never mix in.
                server = new Server();

                try {
                    global.hideConnectSearch(getApplication());

                    Bundle bundle = message.getData();
                    String name = DataHelper.decodeUTF8(bundle.getByteArray("cmd"));
                    String ip = bundle.getString("ip");

                    if (NetworkHelper.isValidServerName(name)) {
                        server.name = name;
                        searchedSuccessfully = true;
                    }

                    if (NetworkHelper.isValidServerIp(ip)) {
                        textServerIp.setText(ip);
                        server.ip = ip;
                        searchedSuccessfully = true;
                    }
                } catch (Exception ex) {
                    // there is something invalid with the data
                    searchedSuccessfully = false;
                    ex.printStackTrace();
                }

                if (!searchedSuccessfully) {
                    // A failed scan leaves server null, so a later addServer names the typed IP
                    // after the Wi-Fi SSID or "PC".
                    server = null;

                    if (showErrorMessage) global.showConnectError();
                }
            }
        };

        global.scanNetwork(showErrorMessage, this, handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener registered in onCreate.
        mWizardModel.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return mWizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String pageKey) {
        // Searches from the end, so the last page with that key wins. The consume flag is set
        // before setCurrentItem so that the resulting page-change event is swallowed.
        for (int i = mCurrentPageSequence.size() - 1; i >= 0; i--) {
            if (mCurrentPageSequence.get(i).getKey().equals(pageKey)) {
                mConsumePageSelectedEvent = true;
                mEditingAfterReview = true;
                mPager.setCurrentItem(i);
                updateBottomBar();
                break;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Only required pages take part in the cut-off, so data changes on optional pages need no
        // pager refresh.
        if (page.isRequired()) {
            if (recalculateCutOffPage()) {
                mPagerAdapter.notifyDataSetChanged();
                updateBottomBar();
            }
        }
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        mStepPagerStrip.setPageCount(mCurrentPageSequence.size() + 1); // + 1 = review step
        // The adapter is refreshed even when the cut-off is unchanged, because the sequence itself
        // may have changed.
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        // Position size() is the review page, where Next becomes a styled Finish button.
        if (position == mCurrentPageSequence.size()) {
            mNextButton.setText(R.string.finish);
            mNextButton.setBackgroundResource(R.drawable.finish_background);
            mNextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            mNextButton.setText(mEditingAfterReview
                    ? R.string.review
                    : R.string.next);
            mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            mNextButton.setTextAppearance(this, v.resourceId);
            // Next is disabled on the cut-off page, the first required page not yet completed, so
            // the user can't move forward from it until it is completed.
            mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
        }

        mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private boolean recalculateCutOffPage() {
        // Cut off the pager adapter at first required page that isn't completed
        int cutOffPage = mCurrentPageSequence.size() + 1;
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        // Returns true only when the cut-off changes, letting onPageDataChanged skip the pager
        // refresh otherwise.
        if (mPagerAdapter.getCutOffPage() != cutOffPage) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }

        return false;
    }

    /**
     * Positions below the sequence size get the page's own fragment, and any position at or beyond
     * it gets the review page.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            if (i >= mCurrentPageSequence.size()) {
                return new ReviewFragment();
            }

            return mCurrentPageSequence.get(i).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every other fragment makes notifyDataSetChanged drop and
            // recreate them, so they reflect the new sequence and cut-off.
            if (object == mPrimaryItem) {
                // Re-use the current fragment (its position never changes)
                return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            if (mCurrentPageSequence == null) {
                return 0;
            }
            // A cut-off at index c shows pages 0 to c, a count of c+1. The count is capped at
            // size()+1, which is the steps plus the review page.
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size() + 1);
        }

        public void setCutOffPage(int cutOffPage) {
            // A negative cut-off is taken as no limit. The min in getCount then caps the count at
            // size()+1.
            if (cutOffPage < 0) {
                cutOffPage = Integer.MAX_VALUE;
            }
            mCutOffPage = cutOffPage;
        }

        public int getCutOffPage() {
            return mCutOffPage;
        }
    }
}
