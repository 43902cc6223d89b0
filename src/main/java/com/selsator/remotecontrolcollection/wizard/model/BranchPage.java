/*
 * A page that holds static text and an image id. Its fragment factory passes only the key, and the
 * fragment later fetches this page back by that key to read the fields.
 */
package com.selsator.remotecontrolcollection.wizard.model;

import android.support.v4.app.Fragment;

import com.selsator.remotecontrolcollection.wizard.ui.BranchFragment;

/**
 * An informational step with a title, a description and a drawable. It asks for nothing, so it is
 * never required and always completed.
 */
public class BranchPage extends Page {
    private String mDescription;
    private int mDrawableId;

    public BranchPage(AbstractWizardModel model, String title, String description, int drawableId) {
        super(title);
        mDescription = description;
        mDrawableId = drawableId;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public Fragment createFragment() {
        // Only the key travels in the arguments, so the page must still be findable by that key
        // when the fragment's view is created.
        return BranchFragment.create(getKey());
    }
}
