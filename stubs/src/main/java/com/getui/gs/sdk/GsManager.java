/*
 * Stand-in for the Getui GS SDK's com.getui.gs.sdk.GsManager (not served by Maven Central; a vendor service): a
 * plain stand-in that records that the app started it, and sends nothing.
 */
package com.getui.gs.sdk;

import android.content.Context;

public class GsManager {
    private static final GsManager INSTANCE = new GsManager();
    private Context context;

    public static GsManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
