/*
 * Shows upload and storage statistics: counts and sizes of sent points and photos, packets still
 * in the database, cached photo files, and a seven-bar chart of per-day values. onCreate binds the
 * views, appends a date to each day label and posts one refresh after a second. While the activity
 * is resumed, a Timer ticks every three seconds and each tick posts the same refresh Runnable
 * through the main-thread Handler, so all view updates run on the UI thread. The refresh reads
 * counters from SettingBase, packet numbers and day values from the DbAdapter singleton, and file
 * sizes from ImageCache, and formats every byte figure with retMetric. A screen-bright wake lock
 * is held from onResume to onPause.
 */
package ru.lordera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.sellelin.roads.R;

import ru.lordera.database.DbAdapter;
import ru.lordera.loader.ImageCache;

public class StatsActivity extends Activity {
    TextView text_send_points;
    TextView text_db_points;
    TextView text_send_photos;
    TextView text_send_total;
    TextView text_mem_total;
    TextView text_sd_photos ;
    ProgressBar dayProgressBar0;
    ProgressBar dayProgressBar1;
    ProgressBar dayProgressBar2;
    ProgressBar dayProgressBar3;
    ProgressBar dayProgressBar4;
    ProgressBar dayProgressBar5;
    ProgressBar dayProgressBar6;
    TextView textOnProgBar0;
    TextView textOnProgBar1;
    TextView textOnProgBar2;
    TextView textOnProgBar3;
    TextView textOnProgBar4;
    TextView textOnProgBar5;
    TextView textOnProgBar6;
    Timer timer1;

    /**
     * Shared DbAdapter instance, fetched once when the class is initialised and used by every
     * refresh.
     */
    private final static DbAdapter DB = DbAdapter.getInstance();
    ImageCache cache;

    /**
     * 24 × 60 × 60 × 1000; the day labels step back from the current time by multiples of it.
     */
    public static final long MILISECONDS_IN_DAY = 86400000L;

    // Define variables for wakelock (screen always on)
    private PowerManager mPowerManager;
    /**
     * Created in setLockScreen from onCreate, so it exists before onResume acquires it.
     */
    public  PowerManager.WakeLock mWakeLock;

    //stats
    private final Handler refresher  = new Handler();
    /**
     * Rebuilds every figure on the screen in one pass; it does not reschedule itself, so later
     * runs come only from the timer's reDraw ticks.
     */
    private final Runnable refreshStat= new Runnable() {
        public void run() {
            Map<String, Long> m = SettingBase.getStats(StatsActivity.this, SettingBase.stat_sets);
            // Stat indices 0 and 4 feed the sent-points line, 1 and 3 feed the sent-photos line,
            // and 3 plus 4 make the total sent size.
            long sendData = m.get(SettingBase.stat_sets[0]).longValue();
            long sendDataBytes = m.get(SettingBase.stat_sets[4]).longValue();
            text_send_points.setText(sendData+" ("+retMetric(sendDataBytes)+")");
            text_send_photos.setText(m.get(SettingBase.stat_sets[1]).longValue()+" ("+ retMetric(m.get(SettingBase.stat_sets[3]).longValue()) +")");
            try {
                // fileLength must run first: it refreshes photo_count and totalPhotoBytes, which
                // the next line and the memory total read.
                String fl = fileLength();
                text_sd_photos.setText(photo_count+" ("+fl+")");
                long[] arr;
                // A null or empty packet array shows a fixed zero line instead.
                if (((arr = DB.getCurrentAllPacketNumbers())!=null) && (arr.length != 0)) {
                    // Each stored packet counts as 350 bytes, so 1000 packets give 350000 bytes,
                    // 341.8 KB, shown by retMetric as "342Кб".
                    text_db_points.setText(arr.length+" ("+retMetric(arr.length*350)+")");
                }
                else {
                    text_db_points.setText("0 (0Кб)");
                }

                // Memory total is the packet estimate plus cached photo bytes; arr can still be
                // null here, hence the second null check.
                text_mem_total.setText(retMetric((arr == null ? 0 : arr.length)*350 + totalPhotoBytes));
                text_send_total.setText(retMetric(m.get(SettingBase.stat_sets[3]).longValue() + sendDataBytes));


                long max0 , max_1 , max_2 , max_3 , max_4 , max_5 , max_6 ;
                // Day offsets 0 to -6 match bars 0 to 6, which onCreate labels from today back to
                // six days ago.
                max0  = DB.getCache(0);
                max_1 = DB.getCache(-1);
                max_2 = DB.getCache(-2);
                max_3 = DB.getCache(-3);
                max_4 = DB.getCache(-4);
                max_5 = DB.getCache(-5);
                max_6 = DB.getCache(-6);

                // largest day value scales the bars; 1 when all days are empty
                long lmax = 1L;
                // The copy is sorted only to find the maximum, while the max variables keep their
                // day order. Example: values 200, 1000 and zeros give lmax 1000, so 200 draws
                // 70*200/1000 = 14 and the largest day draws 70.
                long[] per = new long[]{max0 , max_1 , max_2 , max_3 , max_4 , max_5 , max_6};
                Arrays.sort(per);
                if (per[per.length-1] != 0)
                    lmax = per[per.length-1];
                dayProgressBar0.setProgress((int)(70*max0/lmax));
                dayProgressBar1.setProgress((int)(70*max_1/lmax));
                dayProgressBar2.setProgress((int)(70*max_2/lmax));
                dayProgressBar3.setProgress((int)(70*max_3/lmax));
                dayProgressBar4.setProgress((int)(70*max_4/lmax));
                dayProgressBar5.setProgress((int)(70*max_5/lmax));
                dayProgressBar6.setProgress((int)(70*max_6/lmax));
                textOnProgBar0.setText(retMetric(max0));
                textOnProgBar1.setText(retMetric(max_1));
                textOnProgBar2.setText(retMetric(max_2));
                textOnProgBar3.setText(retMetric(max_3));
                textOnProgBar4.setText(retMetric(max_4));
                textOnProgBar5.setText(retMetric(max_5));
                textOnProgBar6.setText(retMetric(max_6));

                // postInvalidate asks each updated view to redraw.
                textOnProgBar0.postInvalidate();
                textOnProgBar1.postInvalidate();
                textOnProgBar2.postInvalidate();
                textOnProgBar3.postInvalidate();
                textOnProgBar4.postInvalidate();
                textOnProgBar5.postInvalidate();
                textOnProgBar6.postInvalidate();
                text_send_points.postInvalidate();
                text_db_points.postInvalidate();
                text_send_photos.postInvalidate();
                text_send_total.postInvalidate();
                text_mem_total.postInvalidate();
                text_sd_photos.postInvalidate();
                dayProgressBar0.postInvalidate();
                dayProgressBar1.postInvalidate();
                dayProgressBar2.postInvalidate();
                dayProgressBar3.postInvalidate();
                dayProgressBar4.postInvalidate();
                dayProgressBar5.postInvalidate();
                dayProgressBar6.postInvalidate();
            }
            catch (Exception e) {
                // Any exception from the file listing or database calls ends up here and only
                // shows a short toast; the next timer tick tries again.
                Toast.makeText(getApplicationContext(), "Ошибка обращения к SD карте",Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Supplies the photo file list that fileLength sizes.
        cache = new ImageCache(getBaseContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stats_layout);
        // Must run before onResume, which acquires the lock created here.
        setLockScreen();

        text_send_points = (TextView) findViewById(R.id.stats_send_points_text_value);
        text_db_points = (TextView) findViewById(R.id.stats_db_points_text_value);
        text_send_photos = (TextView) findViewById(R.id.stats_send_photos_text_value);
        text_send_total = (TextView) findViewById(R.id.stats_send_total_text_value);
        text_mem_total = (TextView) findViewById(R.id.stats_mem_total_text_value);
        text_sd_photos = (TextView) findViewById(R.id.stats_sd_photo_text_value);
        dayProgressBar0=(ProgressBar)findViewById(R.id.progressBarDay0);
        dayProgressBar1=(ProgressBar)findViewById(R.id.progressBarDay1);
        dayProgressBar2=(ProgressBar)findViewById(R.id.progressBarDay2);
        dayProgressBar3=(ProgressBar)findViewById(R.id.progressBarDay3);
        dayProgressBar4=(ProgressBar)findViewById(R.id.progressBarDay4);
        dayProgressBar5=(ProgressBar)findViewById(R.id.progressBarDay5);
        dayProgressBar6=(ProgressBar)findViewById(R.id.progressBarDay6);
        textOnProgBar0 = (TextView) findViewById(R.id.text_on_progressbar0);
        textOnProgBar1 = (TextView) findViewById(R.id.text_on_progressbar1);
        textOnProgBar2 = (TextView) findViewById(R.id.text_on_progressbar2);
        textOnProgBar3 = (TextView) findViewById(R.id.text_on_progressbar3);
        textOnProgBar4 = (TextView) findViewById(R.id.text_on_progressbar4);
        textOnProgBar5 = (TextView) findViewById(R.id.text_on_progressbar5);
        textOnProgBar6 = (TextView) findViewById(R.id.text_on_progressbar6);

        ((TextView)this.findViewById(R.id.stats_send_day0_text)).append(android.text.format.DateFormat.format(" dd MMM", new java.util.Date()));
        ((TextView)this.findViewById(R.id.stats_send_day1_text)).append(android.text.format.DateFormat.format(" dd MMM", (new java.util.Date().getTime() - MILISECONDS_IN_DAY)));
        ((TextView)this.findViewById(R.id.stats_send_day2_text)).append(android.text.format.DateFormat.format(" dd MMM", (new java.util.Date().getTime() - MILISECONDS_IN_DAY*2)));
        ((TextView)this.findViewById(R.id.stats_send_day3_text)).append(android.text.format.DateFormat.format(" dd MMM", (new java.util.Date().getTime() - MILISECONDS_IN_DAY*3)));
        ((TextView)this.findViewById(R.id.stats_send_day4_text)).append(android.text.format.DateFormat.format(" dd MMM", (new java.util.Date().getTime() - MILISECONDS_IN_DAY*4)));
        ((TextView)this.findViewById(R.id.stats_send_day5_text)).append(android.text.format.DateFormat.format(" dd MMM", (new java.util.Date().getTime() - MILISECONDS_IN_DAY*5)));
        ((TextView)this.findViewById(R.id.stats_send_day6_text)).append(android.text.format.DateFormat.format(" dd MMM", (new java.util.Date().getTime() - MILISECONDS_IN_DAY*6)));

        // Each day label above gets " dd MMM" of now minus N days appended to its layout text;
        // this first refresh comes one second after creation, before the timer's first tick.
        refresher.postDelayed(refreshStat, 1000);
    }

    /**
     * Only creates the screen-bright wake lock, tagged with the class name; onResume and onPause
     * acquire and release it.
     */
    private void setLockScreen() {
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,this.getClass().getName());
    }

    @Override
    public void onResume() {
        this.mWakeLock.acquire();
        // A new Timer on every resume, because onPause cancels the old one and a cancelled Timer
        // cannot be scheduled again.
        timer1 = new Timer();
        // First tick after 3 s, then every 3 s; reDraw adds 1 s more, so refreshes land about 4 s,
        // 7 s, 10 s after resuming.
        timer1.schedule(new reDraw(), 3000 , 3000);
        super.onResume();
    }

    @Override
    public void onPause() {
        timer1.cancel();
        // The isHeld check keeps release from being called on a lock that is not held, which would
        // throw.
        if (mWakeLock.isHeld())
            mWakeLock.release();
        super.onPause();
    }

    int photo_count = 0;
    long totalPhotoBytes = 0;
    /**
     * Lists the cached photo files, stores their count and summed length in the two fields above
     * as a side effect, and returns the sum through retMetric; a null or empty list gives 0 and
     * "0Кб".
     */
    private String fileLength() throws Exception {
        File[] arr = cache.getFilesList();
        photo_count = arr == null ? 0 : arr.length;
        totalPhotoBytes = 0;
        if (arr != null && arr.length > 0) {
            for (File f : arr) {
                totalPhotoBytes += f.length();
            }
        }
        return retMetric(totalPhotoBytes);
    }

    /**
     * Runs on the Timer thread, so it only hands refreshStat to the main-thread Handler and never
     * touches views itself.
     */
    class reDraw extends TimerTask {
        public void run() {
            refresher.postDelayed(refreshStat,1000);
        }
    }

    /**
     * Formats a byte count with no decimals: divides by 1024 for KB, then by 1024 again each time
     * the value is still above 1024, up to GB. Example: 5000 bytes is 4.88 KB, shown "5Кб";
     * 3,000,000 bytes is 2929.7 KB, then 2.86 MB, shown "3Мб".
     */
    private String retMetric(long rez){
        String retStr = "";
        double ret = rez / 1024.0;
        if (ret > 1024) {
            ret = ret / 1024;
            if (ret > 1024) {
                ret = ret / 1024;
                 DecimalFormat df = new DecimalFormat("###");
                 retStr = df.format(ret)+"Гб";
            }
            else {
                DecimalFormat df = new DecimalFormat("###");
                retStr = df.format(ret)+"Мб";
            }
        }
        else {
            DecimalFormat df = new DecimalFormat("###");
            retStr = df.format(ret)+"Кб";
        }
        return retStr;
    }

    /**
     * Back, Menu and Home all close this screen and report the key as handled; other keys get the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean work = false;
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_MENU || keyCode == android.view.KeyEvent.KEYCODE_HOME )
        {
            work = true;
            finish();
        }
        else work = super.onKeyDown(keyCode, event);
        return work;
    }
}
