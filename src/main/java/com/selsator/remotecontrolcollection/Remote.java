/*
 * Usage record for one remote type, with a name, a use count and the time it was last used; the
 * constants give the remote type names.
 */
package com.selsator.remotecontrolcollection;

import java.util.ArrayList;
import java.util.Date;

public class Remote {
    public static final String REMOTE_MOUSE = "mouse";
    public static final String REMOTE_KEYBOARD = "keyboard";
    public static final String REMOTE_MEDIA = "media";
    public static final String REMOTE_SHORTCUTS = "shortcuts";
    public static final String REMOTE_SPEECH = "speech";
    public static final String REMOTE_LIVE = "live";
    public static final String REMOTE_SCROLLING = "scrolling";
    public static final String REMOTE_SLIDESHOW = "slideshow";

    public String name;
    public int count = 0;
    /**
     * Initialised to the time the object is created.
     */
    public Date lastUsed = new Date();

    /**
     * Returns this remote's share of all counts as a whole percent, using integer division. For
     * example, counts of 3 and 1 give 300 / 4 = 75. A total of 0 throws ArithmeticException, which
     * is caught, so the result is 0.
     */
    public int getUsagePercent(ArrayList<Remote> allRemotes) {
        int totalUsage = 0;
        try {
            for (int i = 0; i < allRemotes.size(); i++) {
                totalUsage += allRemotes.get(i).count;
            }
            return Math.round((100 * count) / totalUsage);
        } catch (Exception exc) {
            return 0;
        }
    }
}
