// Stand-in for Google Play services: thrown when Play services need a repair by the user (never
// here, since there are none).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
