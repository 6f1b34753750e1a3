/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. There is no ad
 * network here: a request carries nothing and always ends in NO_FILL.
 */
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        /**
         * The SDK's ErrorCode has more values, such as NETWORK_ERROR; this stub keeps only
         * NO_FILL.
         */
        NO_FILL
    }
}
