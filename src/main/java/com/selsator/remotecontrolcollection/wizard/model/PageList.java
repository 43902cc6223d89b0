/*
 * An ArrayList of pages filled from the varargs in the given order; it is empty when called with
 * no pages.
 */
package com.selsator.remotecontrolcollection.wizard.model;

import java.util.ArrayList;

/**
 * The pages of a wizard in step order.
 */
public class PageList extends ArrayList<Page> {

    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }
}
