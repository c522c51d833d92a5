/*
 * Uploads one stored photo: the bitmap is encoded as full-quality JPEG and posted with its
 * latitude, longitude and the device IMEI, then the photo-count and byte-count statistics are
 * raised.
 */
package ru.lordera.sender;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

import ru.lordera.SettingBase;
import ru.lordera.Start_layout;
import ru.lordera.database.DbPhoto;

public class PhotoSender {
	private HTTPHelper httpHelper = null;

	public PhotoSender() {
		httpHelper = new HTTPHelper();
	}

	// send photo data
	public void send(DbPhoto dbPhoto, Context context) throws IOException {
		Bitmap bm = dbPhoto.getB_photo();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();
		ByteArrayEntity bae = new ByteArrayEntity(data);
		bos.close();
		// The length is read before posting, so the byte statistic matches the JPEG body that is
		// sent.
		long sended_length = bae.getContentLength();

		Map<String, String> params = new HashMap<String, String>();
		params.put("lat", String.valueOf(dbPhoto.getLatitude()));
		params.put("lon", String.valueOf(dbPhoto.getLongitude()));
		params.put("IMEI", Start_layout.getIMEI());
		String response = httpHelper.performPost(
				"http://photo-upload.example/uploadPhoto", null, null,
				params, bae);

		// Any response without the success marker becomes an IOException, and the statistics stay
		// unchanged.
		if (!response.startsWith("HTTP_RESPONSE"))
			throw new IOException();
		// Statistics failures are ignored, and send still returns normally because the upload
		// itself succeeded.
		try {
			// increase some of statistics field
			Map<String,Long> stats = SettingBase.getStats(context,
					SettingBase.stat_sets);
			long sended = stats.get(SettingBase.stat_sets[1]);
			sended += 1;
			stats.put(SettingBase.stat_sets[1], sended);

			sended = stats.get(SettingBase.stat_sets[3]);
			sended += sended_length;
			stats.put(SettingBase.stat_sets[3], sended);
			SettingBase.putStats(context, (HashMap) stats);
		} catch (Exception e) {
		}
	}
}
