package ru.lordera.camera;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import ru.lordera.SettingBase;
import ru.lordera.Start_layout;
import ru.lordera.database.DbPhoto;
import ru.lordera.sender.PhotoSender;

/**
 * Uploads cached photos one at a time in the background while the main activity is running.
 */
public class PhotoSenderService extends Service {
    private volatile boolean        running  = true;
    /**
     * Used as network types for getNetworkInfo: mobile data and Wi-Fi.
     */
    public static final int         ALLOW_GPRS      = ConnectivityManager.TYPE_MOBILE;
    public static final int         ALLOW_WIFI      = ConnectivityManager.TYPE_WIFI;

    private boolean                 gprsSend        = false;

    private ConnectivityManager     connManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        new Thread(new PhotoSenderThread()).start();
    }

    @Override
    public void onDestroy() {
        running = false;
    }

    class PhotoSenderThread implements Runnable {
        private final static String TAG = "PhotoSenderThread";
        private Map<String, Boolean>    m;
        private File[]  files = null;
        /**
         * Read once when the thread is built in onCreate, so the ImageCache must exist before the
         * service starts.
         */
        private final ImageCache cache = ImageCache.getCache();
        private long time_lag = 60000;
        /**
         * Position in the file list of the next photo to send. A failed send moves it on, so one
         * photo that keeps failing does not hold up the others.
         */
        private int next = 0;

        @Override
        public void run() {
            // Each pass sleeps first, so the first upload comes at least a minute after start. The
            // loop ends once the service is destroyed or the main activity finishes.
            while (running && !Start_layout.parent.isFinishing()) {
                try {
                    try {
                        Thread.sleep(time_lag);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m = SettingBase.get(PhotoSenderService.this, SettingBase.sets);

                    // True means upload over Wi-Fi only; false also allows mobile data. A missing
                    // setting throws on unboxing, and that pass is skipped.
                    if (m.get(SettingBase.sets[3])) {
                            gprsSend = false;
                    } else {
                        gprsSend = true;
                    }

                    files = cache.getFilesList();
                    // An empty cache backs off to 60 s; after a send the next pass comes 1 s later
                    // to drain the queue, after a failed one 60 s later. With no usable network the
                    // delay is unchanged.
                    if (files == null || files.length <= 0) {
                        time_lag = 60000;
                    } else {
                        if (gprsSend) {
                            if (connected()) {
                                // One file per pass; a successful upload deletes it, so the next
                                // pass takes the following file.
                                time_lag = sendPhotoFile(files[next % files.length]) ? 1000 : 60000;
                            }
                        } else {
                            NetworkInfo mWifi = connManager.getNetworkInfo(ALLOW_WIFI);
                            if (mWifi.isConnected()) {
                                time_lag = sendPhotoFile(files[next % files.length]) ? 1000 : 60000;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private File[] getFilesList() {
            File tempDir = Environment.getExternalStorageDirectory();
            tempDir = new File(tempDir.getAbsolutePath() + "/.rfdb/");
            if (!tempDir.exists())
                tempDir.mkdir();
            File[] files = tempDir.listFiles();
            return files;
        }

        /**
         * Mobile data or Wi-Fi is up. A device without a mobile network has no mobile info.
         */
        private boolean connected() {
            NetworkInfo mobile = connManager.getNetworkInfo(ALLOW_GPRS);
            return (mobile != null && mobile.isConnected()) || connManager.getNetworkInfo(ALLOW_WIFI).isConnected();
        }

        /**
         * Files without coordinates are deleted; on other failures the file stays for a later pass.
         * Returns whether the photo was sent; a failure moves next on to the following file.
         */
        private boolean sendPhotoFile(File f) {
            try {
                DbPhoto ar = new DbPhoto(f.getPath());
                ExifInterface exif = new ExifInterface(f.getPath());
                String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                float Latitude = 0;
                float Longitude = 0;
                if ((attrLATITUDE != null)
                    && (attrLATITUDE_REF != null)
                    && (attrLONGITUDE != null)
                    && (attrLONGITUDE_REF != null)) {

                    if (attrLATITUDE_REF.equals("N")) {
                        Latitude = convertToDegree(attrLATITUDE);
                    } else {
                        Latitude = 0 - convertToDegree(attrLATITUDE);
                    }

                    if (attrLONGITUDE_REF.equals("E")) {
                        Longitude = convertToDegree(attrLONGITUDE);
                    } else {
                        Longitude = 0 - convertToDegree(attrLONGITUDE);
                    }
                }
                // Photos without coordinates are discarded
                if (Latitude == 0.0f || Longitude == 0.0f) {
                    f.delete();
                    throw new Exception();
                }
                ar.setLatitude(Latitude);
                ar.setLongitude(Longitude);
                if (connected()) {
                        PhotoSender ps = new PhotoSender();
                        ps.send(ar, PhotoSenderService.this);
                        f.delete();
                } else
                    throw new IOException();
                return true;
            } catch (FileNotFoundException fnfe) {

            } catch (IOException e) {

            } catch (Exception e) {

            }
            next++;
            return false;
        }

        /**
         * Parses "D/1,M/1,S/1000". Example: "55/1,45/1,4478/1000" gives 55 + 45/60 + 4.478/3600 ≈
         * 55.751244. Malformed text throws, and a zero denominator yields Infinity or NaN.
         */
        private Float convertToDegree(String stringDMS) {
            Float result = null;
            String[] DMS = stringDMS.split(",", 3);

            String[] stringD = DMS[0].split("/", 2);
            Double D0 = new Double(stringD[0]);
            Double D1 = new Double(stringD[1]);
            Double FloatD = D0 / D1;

            String[] stringM = DMS[1].split("/", 2);
            Double M0 = new Double(stringM[0]);
            Double M1 = new Double(stringM[1]);
            Double FloatM = M0 / M1;

            String[] stringS = DMS[2].split("/", 2);
            Double S0 = new Double(stringS[0]);
            Double S1 = new Double(stringS[1]);
            Double FloatS = S0 / S1;

            result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));

            return result;

        }
    }
}
