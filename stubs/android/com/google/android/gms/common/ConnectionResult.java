// Stand-in for Google Play services (location) for this app: the result handed to a failed connection.
package com.google.android.gms.common;

/**
 * Result of a failed connection. The stand-in client never fails, so none is ever made.
 */
public final class ConnectionResult {
}
