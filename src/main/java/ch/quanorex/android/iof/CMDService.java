/*
 * Runs in the background to report the device position to a command server and to show the
 * notifications the server sends back. GPS and network fixes arrive through the provider
 * listeners, and reportLocation filters them by accuracy, distance and time. Reports that pass go
 * into a newest-first message queue. flushQueue trims that queue and sends it on a single worker
 * thread, and a repeating poll task forces a report when none has been sent recently.
 * onStartCommand loads the server URL, the token and the accuracy preset that the other methods
 * read from shared fields.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import util.NotificationChannels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CMDService extends Service {
	
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * lastLocation holds the latest fix from either provider, sentLocation the last position that
	 * was queued and flushed right away, and reportedLocation the last position that was queued at
	 * all.
	 */
	private Location lastLocation;
	private Location sentLocation;
	private Location reportedLocation;
	
	private String serverUrl = "https://xml.cmdserver.example/";
	private String token = "";
	private String accuracyMode = "high";
	/**
	 * Raw list of query-string messages, index 0 being the newest; it is shared between the
	 * caller's thread and the flush thread.
	 */
	private ArrayList messageQueue = new ArrayList();
	/**
	 * A single thread runs flushes one after another, so two flushes never send the same copied
	 * messages at once.
	 */
	private final ExecutorService flushThread = Executors.newSingleThreadExecutor();
	/**
	 * Only the poll task sets this, so it marks the last forced report, not the last fix; its
	 * value is also broadcast after a successful flush.
	 */
	private int lastUpdateTime = 0;
	private int lastSendTime = 0;
	
	private LocationManager locationManager = null;
	private final int updateIntervalMs = 1000;
	private final float minDistanceM = 5;
	private int startDelaySec = 10;
	private int pollIntervalSec = 20;
	/**
	 * Preset groups: low is 180 s window, 25 m, 90 s timeout; high is 30 s, 10 m, 15 s; asap is 5
	 * s, 5 m, 3 s. Each group allows 10 queued messages.
	 */
	private int lowWindowSec = 180;
	private int lowDistanceM = 25;
	private int lowTimeoutSec = 90;
	private int lowMaxMessages = 10;
	private int windowSec = 30;
	private int distanceThresholdM = 10;
	private int timeoutSec = 15;
	private int maxMessages = 10;
	private int asapWindowSec = 5;
	private int asapDistanceM = 5;
	private int asapTimeoutSec = 3;
	private int asapMaxMessages = 10;
	/**
	 * Until onStartCommand picks a preset, the active values equal the high preset.
	 */
	private int activeWindowSec = windowSec;
	private int activeDistanceM = distanceThresholdM;
	private int activeTimeoutSec = timeoutSec;
	private int activeMaxMessages = maxMessages;
	
	private NotificationManager notificationManager;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * pollTask runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Forces a report of the latest fix once more than activeWindowSec has passed since the last
	 * forced report. With the high preset and the poll interval clamped to 15 s, a fix is forced
	 * about every 30 to 45 s.
	 */
	private Runnable pollTask = new Runnable() {
		   public void run() {
		       if (lastUpdateTime + activeWindowSec < AppUtils.unixTime()) {
		    	   if (lastLocation != null) {
			    	   if (Looper.myLooper() == null) Looper.prepare();
			    	   // With no token the service stops itself, because reportLocation would drop
			    	   // every fix anyway.
			    	   if (token.equals("")) {
			    		   CMDService.this.stopSelf();
			    	   } else {
			    		   lastUpdateTime = AppUtils.unixTime();
			    		   reportLocation(lastLocation, true);
			    	   }
		    	   }
		       }
		       // The task always reposts itself, even after stopSelf; only onDestroy removes it.
		       handler.postDelayed(this, pollIntervalSec*1000);
		   }
		};
	
	/**
	 * Posts a tappable notification that opens MainActivity and passes the given URL as an extra.
	 */
	private void showNotification(String message, int priority, String url) {
		
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("ch.quanorex.android.iof.APPACTION", url);
		// The cast happens before the mask, so the request code is the low 28 bits of the
		// millisecond clock. It is never negative and differs between calls, so each notification
		// keeps its own PendingIntent.
		int requestID = (int) System.currentTimeMillis() & 0xfffffff;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		NotificationCompat.Builder builder =
			new NotificationCompat.Builder(context, "my_channel_id")
				.setTicker("Command")
				.setSmallIcon(R.drawable.ic_iofnotification)
				.setContentTitle("Command")
				.setContentText(message)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setPriority(priority)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
		
		// Every notification uses id 0, so a new one replaces the one shown before.
		notificationManager.notify(0, builder.build());
	}
	
	/**
	 * Decides whether a fix is queued and flushed now, only queued, or dropped.
	 */
	public void reportLocation(Location newLocation, boolean force) {
		if (newLocation != null && !token.equals("")) {
			double latitude = newLocation.getLatitude();
			double longitude = newLocation.getLongitude();
			double accuracy = 0;
			if (newLocation.hasAccuracy()) accuracy = newLocation.getAccuracy();
			// Rejects fixes with a zero coordinate or with no accuracy, zero accuracy or accuracy
			// of 500 m or more.
			if (latitude != 0 && longitude != 0 && accuracy > 0 && accuracy < 500) {
				// Send right away when forced, on the first fix, or when moved far enough after the timeout
				if (force || this.sentLocation == null || (this.sentLocation != null && (this.sentLocation.distanceTo(newLocation) > activeDistanceM && this.sentLocation.distanceTo(newLocation) >= accuracy && lastSendTime + activeTimeoutSec < AppUtils.unixTime()))) {
					// Example with the high preset: a fix 12 m from sentLocation with 8 m accuracy
					// and a last send 20 s ago passes (12 > 10, 12 >= 8, 20 > 15) and is flushed
					// at once. The first real fix passes as well, because sentLocation starts at
					// 0,0 and lastSendTime starts at 0.
					queueMessage("?cmdact=usrntf,usrpos&cmdusr_token="+this.token+"&cmdbcn_mm=&cmdmsg_date="+AppUtils.formatDate("")+"&cmdmsg_coords="+String.valueOf(latitude)+","+String.valueOf(longitude)+","+String.valueOf(accuracy));
					// Both targets are the Location objects made by the listener constructor, and
					// set copies the fix into them.
					this.reportedLocation.set(newLocation);
					this.sentLocation.set(newLocation);
					lastSendTime = AppUtils.unixTime();
					flushQueue();
				} else {
					// A fix that fails the send test is still queued, without a flush, once it has
					// moved at least its own accuracy away from the last queued position. The next
					// flush sends it.
					if (this.reportedLocation != null && this.reportedLocation.distanceTo(newLocation) >= accuracy) {
						queueMessage("?cmdact=usrntf,usrpos&cmdusr_token="+this.token+"&cmdbcn_mm=&cmdmsg_date="+AppUtils.formatDate("")+"&cmdmsg_coords="+String.valueOf(latitude)+","+String.valueOf(longitude)+","+String.valueOf(accuracy));
						this.reportedLocation.set(newLocation);
					}
				}
			}
		}
	}
	
	public void queueMessage(String msg) {
		// Newest first, so flushing and trimming start from the latest position. The flush thread
		// copies and removes entries meanwhile, so each change and copy holds the queue.
		synchronized (messageQueue) {
			messageQueue.add(0, msg);
		}
	}
	
	/**
	 * Feeds each provider's fixes into the shared lastLocation and into reportLocation.
	 */
	private class ProviderListener implements LocationListener {

		public ProviderListener(String provider) {
			// Each construction replaces the three shared Location fields. After field
			// initialization they hold the objects made by the second, network-provider listener.
			lastLocation = new Location(provider);
			sentLocation = new Location(provider);
			reportedLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location newLocation) {
			// The poll task re-sends this copy when no forced report has been made within the
			// window.
			lastLocation.set(newLocation);
			reportLocation(newLocation, false);
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	}
	
	/**
	 * Index 0 listens to GPS and index 1 to the network provider; onCreate registers them by these
	 * indices.
	 */
	ProviderListener[] providerListeners = {
	   new ProviderListener(LocationManager.GPS_PROVIDER), new ProviderListener(LocationManager.NETWORK_PROVIDER)
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = getSharedPreferences("CMDService", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running for polling and flushing while the screen is
		// off; onDestroy releases it.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CMDServiceWakeLock");
		wakeLock.acquire();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = NotificationChannels.create("my_channel_id","my_channel_title",NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
			
			Notification notification = new NotificationCompat.Builder(this,"my_channel_id")
			.setContentTitle("")        //Content title
			.setContentText("")    //Content text
			.setColor(ContextCompat.getColor(this, R.color.light_green_600))
			.build();
			
			// On Android O and later the service runs in the foreground under an empty placeholder
			// notification on the same channel as the command notifications.
			startForeground(1,notification);
		}
		// The first poll runs startDelaySec (10 s) after creation.
		handler.postDelayed(pollTask, startDelaySec*1000);
		
		if (locationManager == null) locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// A missing permission or an unavailable provider is ignored, so that provider simply
		// delivers no fixes.
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMs, minDistanceM, providerListeners[1]);
		} catch(java.lang.SecurityException ex) {
		} catch (IllegalArgumentException ex) {
		}

		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs, minDistanceM, providerListeners[0]);
		} catch(java.lang.SecurityException ex) {
		} catch (IllegalArgumentException ex) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes onCreate: unregisters both listeners (ignoring errors), stops polling and
		// releases the wake lock.
		if (locationManager != null) {
			for (int i = 0; i < providerListeners.length; i++) {
				try {
					locationManager.removeUpdates(providerListeners[i]);
				} catch (Exception ex) {}
			}
		}
		handler.removeCallbacks(pollTask);
		// shutdown lets flushes that were already submitted finish but accepts no new ones.
		flushThread.shutdown();
		wakeLock.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A non-empty server extra replaces and saves the URL. An empty extra leaves the current
		// URL unchanged, and without the extra the saved non-empty URL is used.
		if (intent != null && intent.hasExtra("ch.quanorex.android.iof.APPAPPSRV")) {
			if (!intent.getStringExtra("ch.quanorex.android.iof.APPAPPSRV").equals("")) {
				serverUrl = intent.getStringExtra("ch.quanorex.android.iof.APPAPPSRV");
				prefsEditor.putString("cmd_server", serverUrl);
				prefsEditor.commit();
			}
		} else {
			if (prefs.contains("cmd_server") && !prefs.getString("cmd_server", "").equals("")) serverUrl = prefs.getString("cmd_server", "");
		}
		// Unlike the server URL, a token extra is saved even when empty, which makes the poll task
		// stop the service.
		if (intent != null && intent.hasExtra("ch.quanorex.android.iof.CMDTOKEN")) {
			token = intent.getStringExtra("ch.quanorex.android.iof.CMDTOKEN");
			prefsEditor.putString("cmd_token", token);
			prefsEditor.commit();
		} else {
			if (prefs.contains("cmd_token")) token = prefs.getString("cmd_token", "");
		}
		// Without this extra the previous mode is kept, and the default "high" falls to the last
		// branch below.
		if (intent != null && intent.hasExtra("ch.quanorex.android.iof.CMDACCURACY")) {
			accuracyMode = intent.getStringExtra("ch.quanorex.android.iof.CMDACCURACY");
		}
		if (accuracyMode.equals("low")) {
			this.activeWindowSec = this.lowWindowSec;
			this.activeDistanceM = this.lowDistanceM;
			this.activeTimeoutSec = this.lowTimeoutSec;
			this.activeMaxMessages = this.lowMaxMessages;
		} else if (accuracyMode.equals("asap")) {
			this.activeWindowSec = this.asapWindowSec;
			this.activeDistanceM = this.asapDistanceM;
			this.activeTimeoutSec = this.asapTimeoutSec;
			this.activeMaxMessages = this.asapMaxMessages;
		} else {
			this.activeWindowSec = this.windowSec;
			this.activeDistanceM = this.distanceThresholdM;
			this.activeTimeoutSec = this.timeoutSec;
			this.activeMaxMessages = this.maxMessages;
		}
		// The clamp only ever lowers the poll interval. After asap sets it to 3 s, switching to
		// low keeps 3 s.
		if (this.pollIntervalSec > this.activeTimeoutSec) this.pollIntervalSec = this.activeTimeoutSec;
		// START_STICKY lets the system restart the service with a null intent, in which case the
		// server URL and token come from the preferences.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	// Thins out an oversized queue, keeping only every n-th message
	public void trimQueue() {
		// Example with a limit of 10 and 25 queued messages: the step is floor(25/10) = 2, so
		// entries 0, 2, … 24 stay (13 messages, the newest first). The result can still be above
		// the limit.
		if (messageQueue.size() > activeMaxMessages) {
			ArrayList msgs = new ArrayList();
			synchronized (messageQueue) {
				msgs.addAll(messageQueue);
			}
			ListIterator lIt = msgs.listIterator();
			double c = 0;
			double s = Math.floor((double) msgs.size()/activeMaxMessages);
			while (lIt.hasNext()) {
				String queuedMessage = lIt.next().toString();
				if (c % s != 0) {
					synchronized (messageQueue) {
						// Removal goes by value, so a duplicate string removes its first equal
						// entry; the count left is the same.
						messageQueue.remove(queuedMessage);
					}
				}
				c++;
			}
		}
	}
	
	public void flushQueue() {
		// Does nothing on an empty queue; otherwise trims first and then submits one delivery
		// pass.
		if (!messageQueue.isEmpty()) {
			trimQueue();
			// Network access runs off the main thread, one flush after the other, so a flush copies
			// the queue only once the one before has removed what it delivered.
			Runnable r = new Runnable() {
				public void run() {
					boolean queueChanged = false;
					int startTime = AppUtils.unixTime();
					int failCount = 0;
					ArrayList msgs = new ArrayList();
					synchronized (messageQueue) {
						msgs.addAll(messageQueue);
					}
					ListIterator lIt = msgs.listIterator();
					while (lIt.hasNext()) {
						String queuedMessage = lIt.next().toString();
						// A pass stops sending after 5 failed requests or 30 s; unsent messages
						// stay queued for the next flush.
						if (failCount < 5 && startTime + 30 > AppUtils.unixTime()) {
							String result = AppUtils.downloadString(serverUrl+"cmd.php"+queuedMessage+"&cmdhash="+AppUtils.hash(queuedMessage));
							// A reply counts as delivered only when it is non-null, non-empty and
							// contains a cmd tag. Only then is the message removed from the shared
							// queue.
							if (result == null || result.equals("") || !result.contains("<cmd>")) {
								failCount++;
							} else {
								queueChanged = true;
								synchronized (messageQueue) {
									messageQueue.remove(queuedMessage);
								}
								if (result.contains("<alert>")) {
									AppUtils.getTagValue(result, "alert");
								}
								if (result.contains("<usrntf>")) {
									String usrntf = AppUtils.getTagValue(result, "usrntf");
									if (usrntf.contains("<status>1</status>")) {
										String entries = AppUtils.getTagValue(usrntf, "entries");
										if (!entries.equals("")) {
											// Text before the first entry tag lands in element 0,
											// which is why the loop starts at 1; each entry with
											// non-empty text becomes its own notification.
											String[] entriesArr = entries.split("<entry>");
											for (int i = 1; i < entriesArr.length; i++) {
												String text = AppUtils.getTagValue(entriesArr[i], "text");
												if (!text.equals("")) {
													showNotification(text, NotificationCompat.PRIORITY_HIGH, AppUtils.getTagValue(entriesArr[i], "url"));
												}
											}
										}
									}
								}
							}
						}
					}
					// The broadcast is sent only when at least one message was delivered.
					if (queueChanged) {
						Intent intent = new Intent("CMDServiceReceiver");
						intent.putExtra("message", "locationupdate");
						intent.putExtra("value", String.valueOf(lastUpdateTime));
						sendBroadcast(intent);
					}
				}
			};
			flushThread.execute(r);
		}
	}
}
