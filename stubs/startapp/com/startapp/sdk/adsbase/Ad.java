package com.startapp.sdk.adsbase;

/**
 * Stand-in for the ad SDK's ad, which no package registry serves: it carries the error message
 * of a failed load.
 */
public class Ad {
    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
