// Stand-in for the PubNative library 1.x: an ad of the response, a droidparts model.
package net.pubnative.library.model.response;

import org.droidparts.model.Model;

public class Ad extends Model {
}
