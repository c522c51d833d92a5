package ru.lordera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import roadserver.RoadServer;

/** The host's part: what a device does for the app, which a run or test does under Robolectric. */
public class AppHost {
	public static final double LAT = 55.751244, LON = 37.618423;
	private static RoadServer server;

	public final Application app = RuntimeEnvironment.getApplication();
	public final LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
	public ActivityController<Start_layout> start;
	public final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	/** The server stand-in, started once, with the JVM's proxy pointed at it. */
	public static synchronized RoadServer server() {
		try {
			if (server == null)
				server = RoadServer.start(new File("target/server"));
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return server;
	}

	/** A device with the manifest's permissions, an id, Wi-Fi and both location providers. */
	public AppHost() throws Exception {
		reset(ru.lordera.database.DbAdapter.class, "_instance", null);
		reset(Start_layout.class, "currentPositionTime", 0L);
		reset(Start_layout.class, "currentPositionNetTime", 0L);
		reset(Start_layout.class, "currentPosition", null);
		reset(Start_layout.class, "currentNetPosition", null);
		grMainActivity.parent = null;
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		network(ConnectivityManager.TYPE_WIFI, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		server().clear();
	}

	private static void reset(Class<?> cls, String field, Object value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public void network(int type, boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
	}

	/** Starts Start_layout from the manifest's launcher intent and builds the services it asked for. */
	@SuppressWarnings("unchecked")
	public Start_layout launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start = Robolectric.buildActivity(Start_layout.class, launcher).setup();
		Intent asked;
		while ((asked = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(asked.getComponent().getClassName());
			services.add(Robolectric.buildService(cls, asked).create().startCommand(0, 1));
		}
		return start.get();
	}

	/** A GPS fix at the position, moving at speed m/s. */
	public void gpsFix(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Cuts short the sleep of the app's threads that run code of the named class. */
	public static void wake(String className) {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().startsWith(className)) {
					e.getKey().interrupt();
					break;
				}
	}

	/** Waits up to ms for the condition, idling the main looper meanwhile. */
	public static boolean await(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		idle();
		return condition.getAsBoolean();
	}

	/**
	 * The device's media provider, as far as the camera intent uses it: Android scans a file:// capture
	 * output of an app that targets an SDK before 30 into a content:// uri, which opens that file.
	 */
	public static class MediaScanner extends ContentProvider {
		private final List<File> files = new ArrayList<File>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + (files.size() - 1)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			File file = files.get(Integer.parseInt(uri.getLastPathSegment()));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Stops what the start began, without the exit that Start_layout.onDestroy makes. */
	public void stop() {
		for (ServiceController<? extends Service> s : services)
			s.destroy();
		if (start != null)
			start.get().finish();
		wake("ru.lordera.sender.HTTPSender");
		wake("ru.lordera.grexception.ExceptionSender");
		wake("ru.lordera.camera.PhotoSenderService");
	}
}
