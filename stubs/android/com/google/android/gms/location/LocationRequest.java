// Stand-in for Google Play services (location) for this app: how often and how precisely fixes are wanted.
package com.google.android.gms.location;

/**
 * Starts with the library's defaults: balanced priority, an interval of one hour and no smallest
 * displacement.
 */
public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority = 102;
	private long interval = 3600000;
	private float smallestDisplacement = 0;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	/** Milliseconds between updates. */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Milliseconds; the platform's LocationManager has no such bound, so it is only kept.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	/** Metres the device must move before the next update. */
	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
