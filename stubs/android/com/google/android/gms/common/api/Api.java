// Stand-in for Google Play services (location) for this app: an API a client is built with.
package com.google.android.gms.common.api;

/**
 * Names an API added to a client with GoogleApiClient.Builder.addApi.
 */
public final class Api {
}
