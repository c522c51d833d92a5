package ru.lordera.sender;

import android.os.Environment;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.xmlpull.v1.XmlSerializer;

import ru.lordera.database.SensorsData;
import ru.lordera.services.PacketData;

public class XMLGenerate {
	private static XmlSerializer serializer;
	private static StringWriter writer;
	private String xmlStr;

	public XMLGenerate() throws IllegalArgumentException,
			IllegalStateException, IOException {
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);

		serializer.startTag("", "TrackData");
	}

	public void newPacket(PacketData pd) throws Exception {

		if (pd == null) {
			throw new Exception();
		}

		if (pd.getAccelData().size() < 2)
			return;
		XMLGenerate.serializer.startTag("", "Point");

		XMLGenerate.serializer.startTag("", "GPS");
		XMLGenerate.serializer.attribute("", "time",
				String.valueOf(pd.getTime()));

		XMLGenerate.serializer.startTag("", "roadwork");
		XMLGenerate.serializer.text(String.valueOf(pd.getRW()));
		XMLGenerate.serializer.endTag("", "roadwork");

		XMLGenerate.serializer.startTag("", "Latitude");
		XMLGenerate.serializer.text(String.valueOf(pd.getLatitude()));
		XMLGenerate.serializer.endTag("", "Latitude");

		XMLGenerate.serializer.startTag("", "Longitude");
		XMLGenerate.serializer.text(String.valueOf(pd.getLongidute()));
		XMLGenerate.serializer.endTag("", "Longitude");

		XMLGenerate.serializer.startTag("", "Altitude");
		XMLGenerate.serializer.text(String.valueOf(pd.getAltitude()));
		XMLGenerate.serializer.endTag("", "Altitude");

		XMLGenerate.serializer.startTag("", "Speed");
		XMLGenerate.serializer.text(String.valueOf(pd.getSpeed()));
		XMLGenerate.serializer.endTag("", "Speed");

		XMLGenerate.serializer.startTag("", "Azimuth");
		XMLGenerate.serializer.text(String.valueOf(pd.getAzimute()));
		XMLGenerate.serializer.endTag("", "Azimuth");

		XMLGenerate.serializer.startTag("", "Time");
		XMLGenerate.serializer.text(String.valueOf(pd.getGpstime()));
		XMLGenerate.serializer.endTag("", "Time");

		XMLGenerate.serializer.endTag("", "GPS");

		ArrayList<SensorsData> arr_list = pd.getAccelData();
		SensorsData[] arr_sd = new SensorsData[arr_list.size()];
		arr_list.toArray(arr_sd);

		for (SensorsData sensorData : arr_sd) {
			XMLGenerate.serializer.startTag("", "Accelerometer");
			XMLGenerate.serializer.attribute("", "time",
					String.valueOf(sensorData.getTime()));

			XMLGenerate.serializer.startTag("", "X");
			XMLGenerate.serializer.text(String.valueOf(sensorData
					.getTrueAccelX()));
			XMLGenerate.serializer.endTag("", "X");

			XMLGenerate.serializer.startTag("", "Y");
			XMLGenerate.serializer.text(String.valueOf(sensorData
					.getTrueAccelY()));
			XMLGenerate.serializer.endTag("", "Y");

			XMLGenerate.serializer.startTag("", "Z");
			XMLGenerate.serializer.text(String.valueOf(sensorData
					.getTrueAccelZ()));
			XMLGenerate.serializer.endTag("", "Z");

			XMLGenerate.serializer.endTag("", "Accelerometer");
		}
		XMLGenerate.serializer.endTag("", "Point");

	}

	public ByteArrayEntity getXml() throws IllegalArgumentException,
			IllegalStateException, IOException {

		XMLGenerate.serializer.endTag("", "TrackData");
		XMLGenerate.serializer.endDocument();
		XMLGenerate.serializer.flush();
		String xml = writer.toString();
		ByteArrayEntity out;
		out = new ByteArrayEntity(compress(xml));
		writer.close();
		return out;
	}

	public static byte[] compress(String input) throws IOException {
		byte[] bytes = null;
		if (input != null && input.length() != 0) {
			ByteArrayOutputStream out;
			out = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(out);
			ZipEntry zipEntry = new ZipEntry("trackData");
			zos.putNextEntry(zipEntry);
			zos.write(input.getBytes());
			zos.closeEntry();
			zos.close();
			out.close();
			bytes = out.toByteArray();
		}
		return bytes;
	}

	public void setXmlStr(String xmlStr) {
		this.xmlStr = xmlStr;
	}

	public String getXmlStr() {
		return xmlStr;
	}

	/**
	 * Writes xmlStr to a timestamped file under /logs on external storage.
	 */
	public void _saveTo() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
			File newxmlfile = new File(Environment
					.getExternalStorageDirectory()
					+ "/logs/"
					+ sdf.format(new Date()) + ".xml");
			newxmlfile.createNewFile();

			FileWriter fileos = new FileWriter(newxmlfile);
			fileos.write(xmlStr);
			fileos.flush();
			fileos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
}
