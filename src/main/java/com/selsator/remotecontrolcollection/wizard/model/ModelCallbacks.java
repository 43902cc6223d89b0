/*
 * Listeners implement these methods to hear when one page's data changes or when the page tree
 * changes.
 */
package com.selsator.remotecontrolcollection.wizard.model;

/**
 * Listener of a wizard model: told when a page's data or the page tree changes.
 */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
