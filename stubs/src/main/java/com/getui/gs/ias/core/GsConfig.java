/*
 * Stand-in for the Getui GS SDK's com.getui.gs.ias.core.GsConfig (not served by Maven Central; a vendor service):
 * holds the install channel the app reports.
 */
package com.getui.gs.ias.core;

public class GsConfig {
    private static String installChannel;

    public static void setInstallChannel(String channel) {
        installChannel = channel;
    }
}
