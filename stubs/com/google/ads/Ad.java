/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. There is no ad
 * network here: the banner is a plain placeholder view and never reports a click.
 */
package com.google.ads;

/** What the listener's callbacks name as their source: the AdView. */
public interface Ad {
}
