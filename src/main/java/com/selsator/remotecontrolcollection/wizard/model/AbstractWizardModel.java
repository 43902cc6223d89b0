/*
 * Holds a wizard's page list, built once by the subclass in the constructor, together with a list
 * of listeners. Pages are looked up by key with a linear scan that returns the first page whose
 * key matches, or null.
 */
package com.selsator.remotecontrolcollection.wizard.model;

import android.content.Context;

import com.selsator.remotecontrolcollection.GlobalClass;

import java.util.ArrayList;
import java.util.List;

/**
 * A wizard's pages, built once by onNewRootPageList, and the listeners that show them.
 */
public abstract class AbstractWizardModel {
    protected GlobalClass global;

    /**
     * Kept in registration order; a listener registered twice is stored twice, and each remove
     * drops one copy.
     */
    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    private PageList mRootPageList;

    public AbstractWizardModel(Context context, GlobalClass global) {
        // Set before the pages are built, as onNewRootPageList reads its strings from global.
        this.global = global;
        mRootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    public List<Page> getCurrentPageSequence() {
        return mRootPageList;
    }

    public Page findByKey(String key) {
        for (Page page : mRootPageList) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }
}
