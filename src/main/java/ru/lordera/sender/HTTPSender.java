/*
 * Background uploader: every 15 seconds while the owning activity is alive, it reads the stored
 * packet numbers. Once at least 100 are waiting, it builds a zipped XML batch from each packet and
 * its sensor rows and posts it with the device IMEI. Settings flags can require Wi-Fi or block
 * uploads while roaming. A skipped or failed upload leaves the packets stored for the next pass; a
 * successful one updates the statistics and deletes every listed packet.
 */
package ru.lordera.sender;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

import ru.lordera.SettingBase;
import ru.lordera.Start_layout;
import ru.lordera.database.DbAdapter;
import ru.lordera.database.SensorsData;
import ru.lordera.services.PacketData;

public class HTTPSender extends  AsyncTask<Void, Void, Void> {

	private final Activity context;
	private HTTPHelper httpHelper;
	private static DbAdapter instance = DbAdapter.getInstance();

	public HTTPSender(Start_layout mainActivity) {

		context = mainActivity;
		httpHelper = new HTTPHelper();

	}

	@Override
	protected Void doInBackground(Void... params) {

		// Each pass sleeps first, so the first check happens 15 seconds after start, and the loop
		// ends only when the activity is finishing.
		while (!context.isFinishing()) {
			byte sendType = 0;

			try {
				Thread.sleep(15000);
				long[] i_list = getDbAdapter().getCurrentPacketNumbers();
				// A null list or fewer than 100 numbers skips the pass: with 99 stored packets
				// nothing is sent until more arrive.
				if (i_list == null || i_list.length < 100)
					continue;

				XMLGenerate xml = new XMLGenerate();
				for (int i = 0; i < i_list.length; i++) {
					long p = i_list[i];
					PacketData pd = getDbAdapter().selectData(p);

					if (pd != null) {
						ArrayList<SensorsData> arr_list = getDbAdapter()
								.selectSData(p);
						// Packets with fewer than two sensor rows are deleted right away and never
						// reach the XML.
						if (arr_list.size() < 2) {
							getDbAdapter().deletePacket(p);
							continue;
						}
						pd.setAccelData(arr_list);
						xml.newPacket(pd);
					}
				}

				ByteArrayEntity bae = xml.getXml();
				long baeLength = bae.getContentLength();
				Map<String, String> params2 = new HashMap<String, String>();
				params2.put("IMEI", Start_layout.getIMEI());

				Map<String, Boolean> flags = SettingBase.get(Start_layout.parent, SettingBase.sets);

				// The first flag wins. If both are true, sendType is 2. If neither is true, it
				// stays 0, and the switch below lets the upload through.
				if (flags.get(SettingBase.sets[0]))
					sendType = 2;
				else if (flags.get(SettingBase.sets[1]))
					sendType = 1;

				switch (sendType) {
					case 2:
						NetworkInfo mWifi = Start_layout.getConnManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// continue restarts the outer while loop, so the whole upload is skipped,
						// not just the switch.
						if (!mWifi.isConnected())
							continue;
						break;
					case 1:
						if (Start_layout.telephonyManager.isNetworkRoaming())
							continue;
						break;
				}
				String response = httpHelper.performPost("http://track-upload.example/uploadTrack", null, null, params2, bae);

				// Only a response starting with this marker counts as success; anything else keeps
				// the packets for a later pass.
				if (response.startsWith("HTTP_RESPONSE")) {
					getDbAdapter().createCache(baeLength);
					// Statistics errors are swallowed so the packets are still deleted after a
					// successful upload.
					try {
						//increase some of statistics field
						Map<String,Long> stats = SettingBase.getStats(
								Start_layout.parent, SettingBase.stat_sets);
						long sended = stats.get(SettingBase.stat_sets[0]);
						sended += i_list.length;
						stats.put(SettingBase.stat_sets[0], sended);
						SettingBase.putStats(Start_layout.parent, (HashMap) stats);
					} catch ( Exception e ) {}

					for (long p : i_list) {
						getDbAdapter().deletePacket(p);
					}
				}
				flags.clear();
				params2.clear();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch ( Exception e ) { e.printStackTrace(); }

		}
		return null;
	}

	private DbAdapter getDbAdapter() {
		return instance;

	}

}
