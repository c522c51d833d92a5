/*
 * Start screen and shared state holder of the app: on creation it installs a crash handler, opens
 * the database, posts an ongoing notification, starts the sensor and photo-sender services, builds
 * the main menu and launches background senders. Position fixes arrive by three routes: the
 * network LocationListener, the MyLocation callback and StatusHandler messages. They are kept in
 * static fields with timestamps so that getNewerPosition can pick the freshest fix under a minute
 * old. StatusHandler also relays each status message to grMainActivity and swaps the notification
 * icon when recording starts or stops. Leaving through the exit dialog stops both services and
 * finishes the activity, and onDestroy then ends the process.
 */
package ru.lordera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.Date;
import java.util.Map;

import org.sellelin.roads.R;

import ru.lordera.camera.CameraActivity;
import ru.lordera.camera.ImageCache;
import ru.lordera.camera.PhotoSenderService;
import ru.lordera.database.DbAdapter;
import ru.lordera.grexception.CustomExceptionHandler;
import ru.lordera.grexception.ExceptionSender;
import ru.lordera.sender.HTTPSender;
import ru.lordera.services.SensorsAandOWorker;

public class Start_layout extends Activity {
	/**
	 * Upload mode chosen from settings in onCreate: 2, 0 or 1, matching the all, nothing or
	 * GPS-only choices.
	 */
	private byte sendType = 1;
	private NotificationManager mNotificationManager;
	private ListView listView1;
	private ImageView titleApp;
	private LocationManager lm;
	private WindowManager mWindowManager;
	private Display mDisplay;
	public PowerManager.WakeLock mWakeLock;
	private PowerManager mPowerManager;
	private static int icon_small = R.drawable.icon_small;
	private static int icon_small_red = R.drawable.icon_small_red;
	private static final int GR_ID = 1;
	/**
	 * Last fixes in microdegrees; both stay null until a setter receives a non-null point.
	 */
	private static GeoPoint currentPosition = null;
	private static GeoPoint currentNetPosition = null;
	/**
	 * Both timestamps start at an instant parsed from a fixed string, so the age checks measure
	 * against it until the first real fix replaces it.
	 */
	private static long currentPositionTime = new Date("30/11/1983").getTime();
	private static long currentPositionNetTime = new Date("30/11/1983").getTime();
	public static TelephonyManager telephonyManager;
	public static ConnectivityManager connManager;
	private static String IMEI;
	public static final String ACTION_FOREGROUND = "FOREGROUND";

	/**
	 * Returns the decimal text of the device id's String hash, not the id itself; IMEI is only
	 * filled in during onCreate.
	 */
	public static String getIMEI() {
		return String.valueOf(IMEI.hashCode());
	}

	public void setSendType(byte type) {
		sendType = type;
	}

	public byte getSendType() {
		return sendType;
	}

	/**
	 * Network fixes are converted to microdegrees (latitude 55.75 becomes 55750000) and stored as
	 * the network position; the other callbacks do nothing.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location != null) {
				GeoPoint gp = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
				setCurrentNetPosition(gp);
			}
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	private MyLocation myLocation = new MyLocation();

	public boolean photoPressed = false;

	/**
	 * One callback serves two cases. When getPoss has set photoPressed, a fix opens the camera
	 * once and clears the flag. Without the flag, as for the call at the end of onCreate, the fix
	 * is only stored. A null location posts to mMessageHandler, which shows the failure toast.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// Got the location!
			if (location != null) {
				GeoPoint gp = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
				setCurrentNetPosition(gp);
				if (photoPressed) {
					photoPressed = false;
					Intent photo = new Intent(Start_layout.this, CameraActivity.class);
					startActivity(photo);
				}
			} else {
				//тут не смогли определить местоположение
				Start_layout.this.mMessageHandler.sendEmptyMessage(-1);
			}
		}
	};

	public void getPoss(Context context) {
		// The flag is set before the lookup so the callback knows this request was made for a
		// photo.
		photoPressed = true;
		myLocation.getLocation(context, locationResult, false);
	}

	public static Start_layout parent;

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installed before anything else so that failures during the rest of setup reach the
		// custom handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, Environment.getExternalStorageDirectory().getAbsolutePath(), "http://www.roads.example/uploadBugReport"));

		// The database and the photo cache serve the services and senders started below.
		DbAdapter.newInstance(this);
		DbAdapter.open();
		new ImageCache(this);

		createNotification(icon_small);

		// A window feature must be requested before setContentView, so these two steps cannot be
		// swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		parent = this;

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mDisplay = mWindowManager.getDefaultDisplay();
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Acquired in onResume and released in onPause, which keeps the screen bright only while
		// this activity is in front.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());

		startService(new Intent(Start_layout.this, SensorsAandOWorker.class));
		startService(new Intent(Start_layout.this, PhotoSenderService.class));
		ListItem[] menuItems = new ListItem[]{
				new ListItem(R.drawable.menu_item_map, "Перейти на карту"),
				new ListItem(R.drawable.menu_item_camera, "Сфотографировать"),
				new ListItem(R.drawable.menu_item_stat, "Статистика"),
				new ListItem(R.drawable.menu_item_settings, "Настройка"),
				new ListItem(R.drawable.menu_item_about, "О программе"),};
		ListMenuAdapter adapter = new ListMenuAdapter(this, R.layout.listview_item_row, menuItems);
		adapter.setNotifyOnChange(true);
		listView1 = (ListView) findViewById(R.id.start_listView1);
		View header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
		listView1.addHeaderView(header);
		listView1.setAdapter(adapter);
		listView1.setSelector(R.drawable.listviewbehavier);

		// The header added above takes position 0, so menu items are numbered from 1 and position
		// 2 is the camera entry. The camera opens at once only when getNewerPosition has a fix
		// younger than a minute; otherwise getPoss looks one up and the callback opens the camera
		// when it arrives.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				Intent intent;
				switch (position) {
					case 1:
						intent = new Intent(Start_layout.this, grMainActivity.class);
						Start_layout.this.startActivity(intent);
						break;
					case 2:
						GeoPoint gp = getNewerPosition();
						if (gp != null) {
							Intent photo = new Intent(Start_layout.this, CameraActivity.class);
							Start_layout.this.startActivity(photo);
						} else getPoss(Start_layout.this);
						break;
					case 3:
						Intent stats = new Intent(Start_layout.this, StatsActivity.class);
						Start_layout.this.startActivity(stats);
						break;
					case 4:
						Intent settings = new Intent(Start_layout.this, SettingsActivity2.class);
						Start_layout.this.startActivity(settings);
						break;
					case 5:
						Intent about = new Intent(Start_layout.this, AboutActivity.class);
						Start_layout.this.startActivity(about);
						break;
					default:
						break;
				}
			}
		});

		//параметры

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = telephonyManager.getDeviceId();
		setConnManager((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		if (lm == null)
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// sets[0] takes priority over sets[1]; when neither is true, GPS-only mode 1 is used.
		Map<String, Boolean> m = SettingBase
				.get(Start_layout.this, SettingBase.sets);
		if (m.get(SettingBase.sets[0]))
			setSendType((byte) 2); //все
		else if (m.get(SettingBase.sets[1]))
			setSendType((byte) 0); //наичего
		else
			setSendType((byte) 1); //только GPS
		new HTTPSender(this).execute();
		new ExceptionSender(this).execute();
		// Starts a lookup with photoPressed false, so its result only updates the network
		// position.
		myLocation.getLocation(this, locationResult, true);
	}

	public static GeoPoint getCurrentPosition() {
		return currentPosition;
	}

	public static GeoPoint getCurrentNetPosition() {
		return currentNetPosition;
	}

	/**
	 * True when the fix is at most maxAge ms old: stored 30000 ms ago with maxAge 60000 gives
	 * true, 90000 ms ago gives false.
	 */
	public static boolean checkCurrentPositionTime(long maxAge) {
		return (new Date().getTime() - currentPositionTime <= maxAge);
	}

	public static boolean checkCurrentNetPositionTime(long maxAge) {
		return (new Date().getTime() - currentPositionNetTime <= maxAge);
	}

	/**
	 * Prefers the GPS fix when it is under 60000 ms old, otherwise the network fix under the same
	 * limit, otherwise null. With GPS 90 s old and network 20 s old, the network point is
	 * returned.
	 */
	public static GeoPoint getNewerPosition() {
		GeoPoint gp = null;
		if (checkCurrentPositionTime(60000))
			gp = getCurrentPosition();
		else
			if (checkCurrentNetPositionTime(60000))
				gp = getCurrentNetPosition();
		return gp;
	}


	/**
	 * Writes the point into both slots but renews only the GPS timestamp, so the network age still
	 * counts from the last network update; null input is ignored.
	 */
	public static void setCurrentPosition(GeoPoint gp) {
		if (gp != null) {
			currentPositionTime = new Date().getTime();
			currentPosition = gp;
			currentNetPosition = gp;
		}
	}

	public static void setCurrentNetPosition(GeoPoint gp) {
		if (gp != null) {
			currentPositionNetTime = new Date().getTime();
			currentNetPosition = gp;
		}
	}

	@Override
	protected void onStart() {
		// Requests network updates at most every 60000 ms or 200 m of movement; any exception,
		// such as a missing provider, is swallowed so the start continues.
		try {
			boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (network_enabled) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 200,
						locationListenerNetwork);
			}
		} catch (Exception ex) {
		}
		// Failures here are ignored as well, so onStart always reaches super.onStart.
		try {
			DbAdapter.getInstance().deleteTiles(200);
		} catch (Exception ex) {
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		mWakeLock.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Checked first because releasing a wake lock that is not held throws.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onPause();
	}

	private String ns = Context.NOTIFICATION_SERVICE;

	/**
	 * Every call posts under the same GR_ID, so it replaces the previous notification;
	 * StatusHandler relies on this to switch between the normal and red icon. The ongoing flag
	 * keeps the user from clearing it, and tapping it fires this activity's launch intent.
	 */
	private void createNotification(int icon) {
		mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = "Дороги России";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Context context = getApplicationContext();
		CharSequence contentTitle = "Дороги России";
		CharSequence contentText = "";
		Intent notificationIntent = getIntent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(GR_ID, notification);
	}

	private Handler mMessageHandler = new MessageHandler();

	/**
	 * Reacts to any message the same way, by showing the location failure toast.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(Start_layout.this, "Не удалось определить местоположение", Toast.LENGTH_LONG).show();
		}
	}

	public StatusHandler mStatusHandler = new StatusHandler();

	class StatusHandler extends Handler {

		int x = -100;
		int y = -100;
		int zoom = 14;
		GeoPoint mcenter;
		private boolean rec_point = false;

		public void handleMessage(Message msg) {
			// The received Message is still being dispatched and cannot be queued again, so its
			// fields are copied into a fresh one before it is forwarded to grMainActivity whenever
			// that activity has an instance.
			Message _msg = new Message();
			_msg.arg1 = msg.arg1;
			_msg.arg2 = msg.arg2;
			_msg.obj = msg.obj;
			if (grMainActivity.parent != null) {
				grMainActivity.parent.mStatusHandler.sendMessage(_msg);
			}
			int action = msg.arg1;
			// arg1 codes: 2 carries a GeoPoint, 0 starts recording, 1 stops it.
			if (action == 2) {//GeoPoint
				setCurrentPosition((GeoPoint) msg.obj);
			}
			// rec_point makes start and stop idempotent, so a repeated start or stop leaves the
			// icon unchanged.
			if (action == 0 && !rec_point) {//rec_start
				createNotification(icon_small_red);
				rec_point = true;
			} else if (action == 1 && rec_point) {//rec_stop
				createNotification(icon_small);
				rec_point = false;
			}
		}
	}

	/**
	 * Walks the view tree depth first, detaching background drawables from their views and
	 * emptying each group after its children are handled.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the ongoing notification before the process is ended below.
		mNotificationManager.cancel(GR_ID);
		System.gc();
		if (lm != null) {
			lm.removeUpdates(locationListenerNetwork);
		}
		// cl_serv stays true unless the exit dialog stored a false result from stopService; a
		// false value chooses killProcess over System.exit.
		killApp(cl_serv);
	}

	private boolean cl_serv = true;

	/**
	 * Either branch ends the whole process, so nothing after this call runs.
	 */
	public static void killApp(boolean killSafely) {
		if (killSafely) {
			System.exit(0);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home are consumed and replaced by a dialog. The positive button stops both
		// services, records the sensor service result in cl_serv and finishes; the other button
		// only sends the task to the background.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			new AlertDialog.Builder(this).setMessage("Вы действительно хотите выйти?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cl_serv = stopService(new Intent(Start_layout.this, SensorsAandOWorker.class));
					stopService(new Intent(Start_layout.this, PhotoSenderService.class));
					running = false;
					finish();
				}
			}).setNegativeButton("Свернуть", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					moveTaskToBack(true);
				}
			}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static ConnectivityManager getConnManager() {
		return connManager;
	}

	public void setConnManager(ConnectivityManager m) {
		connManager = m;
	}

	public void setVisibleIcon(boolean active) {
	}

	protected void onStop() {
		super.onStop();
	}

	public int time_lag = 15;

	public boolean running = true;


}
