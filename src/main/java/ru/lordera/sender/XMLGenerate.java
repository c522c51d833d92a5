/*
 * Builds a TrackData XML document in memory, with one Point element per packet holding its GPS
 * fields and every accelerometer sample, and returns it zipped as an HTTP body. The constructor
 * opens the document and root. newPacket appends points, and getXml closes the root and
 * compresses, so getXml must come after the last newPacket. A separate xmlStr field can be set and
 * written to a log file on external storage; getXml does not fill it.
 */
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
	private XmlSerializer serializer;
	/**
	 * Collects everything the serializer writes; getXml reads it back as one string.
	 */
	private StringWriter writer;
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

		// A null packet is an error, unlike a short one, which is silently skipped below.
		if (pd == null) {
			throw new Exception();
		}

		// A point needs at least two accelerometer rows, the same threshold HTTPSender uses to
		// delete packets.
		if (pd.getAccelData().size() < 2)
			return;
		serializer.startTag("", "Point");

		serializer.startTag("", "GPS");
		// The time attribute comes from getTime, while the nested Time element holds getGpstime,
		// so each point carries two timestamps.
		serializer.attribute("", "time",
				String.valueOf(pd.getTime()));

		serializer.startTag("", "roadwork");
		serializer.text(String.valueOf(pd.getRW()));
		serializer.endTag("", "roadwork");

		serializer.startTag("", "Latitude");
		serializer.text(String.valueOf(pd.getLatitude()));
		serializer.endTag("", "Latitude");

		serializer.startTag("", "Longitude");
		serializer.text(String.valueOf(pd.getLongidute()));
		serializer.endTag("", "Longitude");

		serializer.startTag("", "Altitude");
		serializer.text(String.valueOf(pd.getAltitude()));
		serializer.endTag("", "Altitude");

		serializer.startTag("", "Speed");
		serializer.text(String.valueOf(pd.getSpeed()));
		serializer.endTag("", "Speed");

		serializer.startTag("", "Azimuth");
		serializer.text(String.valueOf(pd.getAzimute()));
		serializer.endTag("", "Azimuth");

		serializer.startTag("", "Time");
		serializer.text(String.valueOf(pd.getGpstime()));
		serializer.endTag("", "Time");

		serializer.endTag("", "GPS");

		ArrayList<SensorsData> arr_list = pd.getAccelData();
		// Each sample becomes an Accelerometer element with its own time attribute and X, Y and Z
		// children.
		SensorsData[] arr_sd = new SensorsData[arr_list.size()];
		arr_list.toArray(arr_sd);

		for (SensorsData sensorData : arr_sd) {
			serializer.startTag("", "Accelerometer");
			serializer.attribute("", "time",
					String.valueOf(sensorData.getTime()));

			serializer.startTag("", "X");
			serializer.text(String.valueOf(sensorData
					.getTrueAccelX()));
			serializer.endTag("", "X");

			serializer.startTag("", "Y");
			serializer.text(String.valueOf(sensorData
					.getTrueAccelY()));
			serializer.endTag("", "Y");

			serializer.startTag("", "Z");
			serializer.text(String.valueOf(sensorData
					.getTrueAccelZ()));
			serializer.endTag("", "Z");

			serializer.endTag("", "Accelerometer");
		}
		serializer.endTag("", "Point");

	}

	public ByteArrayEntity getXml() throws IllegalArgumentException,
			IllegalStateException, IOException {

		// Closes the root opened in the constructor before ending the document; flush pushes
		// buffered output into the StringWriter.
		serializer.endTag("", "TrackData");
		serializer.endDocument();
		serializer.flush();
		String xml = writer.toString();
		ByteArrayEntity out = new ByteArrayEntity(compress(xml));
		writer.close();
		return out;
	}

	public static byte[] compress(String input) throws IOException {
		byte[] bytes = null;
		// Null or empty input returns null. getXml always passes at least the declaration and
		// root, so it always gets bytes.
		if (input != null && input.length() != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(out);
			// The archive holds a single entry named trackData containing the XML encoded in the
			// platform default charset.
			ZipEntry zipEntry = new ZipEntry("trackData");
			zos.putNextEntry(zipEntry);
			zos.write(input.getBytes());
			zos.closeEntry();
			// The zip stream must be closed before toByteArray so that the archive's central
			// directory is written.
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
			// File names have one-second resolution, so two saves in the same second target the
			// same file, and FileWriter overwrites it.
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
			File newxmlfile = new File(Environment
					.getExternalStorageDirectory()
					+ "/logs/"
					+ sdf.format(new Date()) + ".xml");
			newxmlfile.getParentFile().mkdirs();
			newxmlfile.createNewFile();

			FileWriter fileos = new FileWriter(newxmlfile);
			try {
				fileos.write(xmlStr);
				fileos.flush();
			} finally {
				fileos.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
}
