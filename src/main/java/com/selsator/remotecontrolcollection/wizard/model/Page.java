/*
 * Base of every wizard step: subclasses decide whether a step is required, when it counts as
 * completed, and which fragment shows it.
 */
package com.selsator.remotecontrolcollection.wizard.model;

import android.support.v4.app.Fragment;

/**
 * One step of the wizard. Its title is also its key.
 */
public abstract class Page {
    protected String mTitle;

    protected Page(String title) {
        mTitle = title;
    }

    public String getKey() {
        return mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public abstract boolean isRequired();

    public abstract boolean isCompleted();

    public abstract Fragment createFragment();
}
