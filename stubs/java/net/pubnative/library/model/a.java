// Stand-in for the PubNative library 1.x (shrunk name kept: the library isn't served and its real
// names aren't known): the ad format.
package net.pubnative.library.model;

public enum a {
    NATIVE
}
