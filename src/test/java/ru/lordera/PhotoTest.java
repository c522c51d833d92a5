package ru.lordera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import org.sellelin.roads.R;

import ru.lordera.camera.CameraActivity;
import ru.lordera.camera.ImageCache;
import roadserver.RoadServer;

/** Road photos: take, geotag, cache and upload (issue 6). */
public class PhotoTest extends HostedTest {
	private final RoadServer server = AppHost.server();

	private static void writeJpeg(File file, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(90, 90, 90));
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Opens CameraActivity as the intent asks, and answers its capture request as the camera app. */
	private CameraActivity camera(Intent intent, boolean take) throws Exception {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (take) {
			Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.rgb(90, 90, 90));
			java.io.OutputStream out = host.app.getContentResolver().openOutputStream(output);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		shadowOf(activity).receiveResult(capture, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return activity;
	}

	private File[] cached() {
		return ImageCache.getCache().getFilesList();
	}

	@Test
	public void photoIsGeotaggedCachedAndUploaded() throws Exception {
		Start_layout start = host.launch();
		host.gpsFix(AppHost.LAT, AppHost.LON, 0);
		((ListView) start.findViewById(R.id.start_listView1)).performItemClick(null, 2, 2);
		CameraActivity activity = camera(shadowOf(start).getNextStartedActivity(), true);

		Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		assertEquals(400, preview.getWidth());
		assertEquals(300, preview.getHeight(), 1);

		activity.findViewById(R.id.buttonSend).performClick();
		assertTrue(AppHost.await(10000, activity::isFinishing));
		assertEquals(1, cached().length);
		ExifInterface exif = new ExifInterface(cached()[0].getPath());
		assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(AppHost.LAT, latLong[0], 1E-5);
		assertEquals(AppHost.LON, latLong[1], 1E-5);

		AppHost.wake("ru.lordera.camera.PhotoSenderService");
		assertTrue(AppHost.await(10000, () -> server.photos.size() == 1));
		RoadServer.Photo photo = server.photos.get(0);
		assertEquals(AppHost.LAT, photo.lat, 1E-5);
		assertEquals(AppHost.LON, photo.lon, 1E-5);
		assertEquals(Start_layout.getIMEI(), photo.imei);
		assertTrue(photo.jpeg[0] == (byte) 0xFF && photo.jpeg[1] == (byte) 0xD8);
		assertTrue(AppHost.await(5000, () -> cached().length == 0));
		Map<String, Long> stats = SettingBase.getStats(host.app, SettingBase.stat_sets);
		assertEquals(1L, (long) stats.get(SettingBase.stat_sets[1]));
		assertEquals(photo.jpeg.length, (long) stats.get(SettingBase.stat_sets[3]));
	}

	@Test
	public void southWestPositionIsWrittenAsDegreesAndReadBackNegative() throws Exception {
		Start_layout start = host.launch();
		CameraActivity activity = camera(new Intent(start, CameraActivity.class), false);
		File jpeg = new File(ImageCache.getCache().cacheDir, "sw");
		writeJpeg(jpeg, 40, 30);
		activity.setCurrentGeoPoint(new GeoPoint(-55751244, -37618423));
		activity.createExifData(new ExifInterface(jpeg.getPath()));
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		// 55.751244° = 55° 45' 4.478", seconds kept in thousandths.
		assertEquals("55/1,45/1,4478/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("37/1,37/1,6322/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

		AppHost.wake("ru.lordera.camera.PhotoSenderService");
		assertTrue(AppHost.await(10000, () -> server.photos.size() == 1));
		assertEquals(-55.751244, server.photos.get(0).lat, 1E-5);
		assertEquals(-37.618423, server.photos.get(0).lon, 1E-5);
	}

	@Test
	public void photoWithoutCoordinatesIsDeletedUnsent() throws Exception {
		host.launch();
		File jpeg = new File(ImageCache.getCache().cacheDir, "plain");
		writeJpeg(jpeg, 40, 30);
		AppHost.wake("ru.lordera.camera.PhotoSenderService");
		assertTrue(AppHost.await(10000, () -> !jpeg.exists()));
		assertEquals(0, server.photos.size());
	}

	@Test
	public void sendWithNoPositionShowsTheGpsAlertAndKeepsThePhoto() throws Exception {
		Start_layout start = host.launch();
		CameraActivity activity = camera(new Intent(start, CameraActivity.class), true);
		activity.findViewById(R.id.buttonSend).performClick();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Приложение не может сейчас обработать запрос, т.к. GPS не найден.", shadowOf(alert).getMessage().toString());
		assertFalse(activity.isFinishing());
		assertEquals(0, cached().length);
		assertEquals(1, new File(android.os.Environment.getExternalStorageDirectory(), CameraActivity.TEMP_DIR).listFiles().length);
	}

	@Test
	public void cancelledCaptureClosesTheScreen() throws Exception {
		Start_layout start = host.launch();
		assertTrue(camera(new Intent(start, CameraActivity.class), false).isFinishing());
	}
}
