// Stand-in for the PubNative library 1.x (shrunk field names kept: the library isn't served and its
// real names aren't known): a native ad of the response.
package net.pubnative.library.model.response;

public class NativeAd extends Ad {

    /** Click URL. */
    public String b;
    /** Title. */
    public String c;
    /** Description. */
    public String d;
    /** Icon URL. */
    public String e;
    /** Banner URL. */
    public String f;
    /** Call-to-action text. */
    public String i;
    /** Store id (package name). */
    public String j;
}
