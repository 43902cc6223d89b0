/*
 * Contract through which a wizard page fragment gets its Page model from the hosting activity,
 * given the page's key.
 */
package com.selsator.remotecontrolcollection.wizard.ui;

import com.selsator.remotecontrolcollection.wizard.model.Page;

/**
 * Implemented by the activity that hosts the page fragments: hands a fragment its page by key.
 */
public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
