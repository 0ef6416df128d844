/*
 * Stand-in for Google Play services' connection result (stubs/, see README): the stand-in client
 * always connects, so none is ever handed out.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
