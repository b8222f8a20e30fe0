/*
 * Builds a notification channel from id, name and importance; it is not registered with the system
 * here.
 */
package util;

import android.app.NotificationChannel;

public class NotificationChannels {
	public static NotificationChannel create(String id, String name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
