/*
 * Gives EventHandler the hosting activity, its Cordova web view and the configured launch URL.
 */
package de.telrotra.mv.tcmv;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public interface EventSupport {

    CordovaActivity getCordovaActivity();
    CordovaWebView getAppView();
    String getLaunchURL();

}
