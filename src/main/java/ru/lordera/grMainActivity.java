/*
 * Main map screen: a satellite MapView with a ZoomOverlay marker at the device position, zoom
 * buttons, a locate button, a camera button and an options menu that starts or stops the sensor
 * service and opens the settings, about and stats screens. Positions come from Start_layout's
 * static accessors, preferring the current fix when checkCurrentPositionTime(30000) passes and the
 * network position otherwise. mStatusHandler turns messages into view changes that show or hide
 * the record marker or move the position marker. A static Handler invalidates the map every second
 * between onResume and onPause. The zoom level is saved in onStop and restored in onCreate through
 * SettingBase.
 */
package ru.lordera;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Date;
import java.util.HashMap;

import org.sellelin.roads.R;

import ru.lordera.camera.CameraActivity;
import ru.lordera.grexception.CustomExceptionHandler;
import ru.lordera.loader.ZoomOverlay;
import ru.lordera.services.SensorsAandOWorker;

public class grMainActivity extends MapActivity implements ReloadMap {
    public ImageView rec_point;
    public MapView mapView;
    private Button location;
    private ZoomButton btn_plus, btn_minus;
    private boolean metka;
    private boolean follow = false;
    /**
     * Time in milliseconds when the activity object was built, returned by getlastTouch.
     */
    private long lastTouch = (new Date()).getTime();
    public long getlastTouch(){
        return lastTouch;
    }
    /**
     * Static and set in onCreate, so it holds the connectivity service fetched by the latest
     * created instance.
     */
    public static ConnectivityManager connManager;

    private static final String TAG = "grMainActivity";

    /**
     * Runs on the thread that built the activity and branches on arg1: 0 shows and 1 hides
     * rec_point, invalidating only when visibility actually changes; 2 moves the position marker
     * to Start_layout's current position. Other values are ignored.
     */
    class StatusHandler extends Handler {
        int x=-100,y=-100;
        int zoom = 14;
        GeoPoint mcenter;

        @Override
        public void handleMessage(Message msg) {
            int action = msg.arg1;
            if (action == 1) {
                if (rec_point.getVisibility() != ImageView.INVISIBLE) { rec_point.setVisibility(ImageView.INVISIBLE); rec_point.postInvalidate();}
            }
            else if (action == 0)  {
                if (rec_point.getVisibility() != ImageView.VISIBLE)   { rec_point.setVisibility(ImageView.VISIBLE);   rec_point.postInvalidate(); }
            }
            else if (action == 2) {
                // With follow set by the locate button the map recenters on the new position;
                // otherwise only the marker moves and the map is redrawn.
                if (follow) {
                    mapController.setCenter(Start_layout.getCurrentPosition());
                    zoomOverlay.setMyPos(Start_layout.getCurrentPosition());
                }
                else {
                    zoomOverlay.setMyPos(Start_layout.getCurrentPosition());
                    mapView.postInvalidate();
                }
            }
        }

    }

    public ZoomOverlay zoomOverlay;
    public StatusHandler mStatusHandler = new StatusHandler();
    /**
     * Static, so every instance of this activity shares it.
     */
    public static final Handler refresher  = new Handler();
    /**
     * Removing pending copies before reposting keeps a single one-second redraw chain alive even
     * if refresherVoid is called again while a chain is waiting.
     */
    private final Runnable refreshStat= new Runnable() {
        public void run() {
                refresher.removeCallbacks(grMainActivity.this.refreshStat);
                if (mapView!=null) {
                    mapView.postInvalidate();
                }
                refresher.postDelayed(refreshStat, 1000);
        }
    };

    /**
     * Ids 101 and 102 are matched in onOptionsItemSelected to start and stop SensorsAandOWorker.
     */
    private static final int IDM_START = 101;
    private static final int IDM_STOP = 102;

    private static final int IDM_XML = 103;
    private static final int IDM_SEND = 104;
    private static final int IDM_LOAD = 105;

    private WindowManager mWindowManager;
    private Display mDisplay;
    /**
     * Static, set in onCreate to the latest created instance.
     */
    public static grMainActivity parent;

    // Define variables for wakelock (screen always on)
    private PowerManager mPowerManager;
    public  PowerManager.WakeLock mWakeLock;

    /**
     * The plus button zooms in only while the level is below MAX_ZOOM, so 17 is the highest level
     * it reaches.
     */
    protected static final int MAX_ZOOM = 17;
    protected static final int MIN_ZOOM = 5;

    private MapController mapController;
    private Button roadWork;
    public Button camera_btn;
    public Uri mImageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Makes CustomExceptionHandler the default for uncaught exceptions on every thread of the
        // process, given the external storage root path and an upload address.
        Thread.setDefaultUncaughtExceptionHandler( new CustomExceptionHandler(this, Environment.getExternalStorageDirectory().getAbsolutePath(), "http://bugs.example/uploadBugReport") );

        this.setLockScreen();  // lock screen, dont turn off device

        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        parent = this;

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The record marker starts hidden; StatusHandler messages with arg1 0 and 1 toggle it.
        this.rec_point = (ImageView) this.findViewById(R.id.main_point_on_off);
        this.rec_point.setImageResource(R.drawable.rec_point_on);
        this.rec_point.setVisibility(ImageView.INVISIBLE);

        // The overlay receives the display height and width and is added to the map further down.
        zoomOverlay = new ZoomOverlay(BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_blue),mDisplay.getHeight(),mDisplay.getWidth());

        mapView = (MapView) findViewById(R.id.mapView1);
        btn_plus = (ZoomButton) findViewById(R.id.zoomPlus);
        btn_plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                if (mapView.getZoomLevel() <  MAX_ZOOM){

                    mapController.zoomIn();
                }
            }
        });
        btn_minus = (ZoomButton) findViewById(R.id.zoomMinus);
        btn_minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                mapController.zoomOut();
            }
        });
        this.roadWork =  (Button) this.findViewById(R.id.main_btn_road_work);
        roadWork.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Centers on the chosen position, or falls back to centerTheMap, then turns on follow so
        // later arg1 = 2 messages keep the map centered.
        location = (Button) findViewById(R.id.main_btn_where_is);
        location.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                GeoPoint gp ;
                if (Start_layout.checkCurrentPositionTime(30000))
                    gp = Start_layout.getCurrentPosition();
                else
                    gp = Start_layout.getCurrentNetPosition();
                if (gp != null) {
                    mapController.setCenter(gp);
                    zoomOverlay.setMyPos(gp);
                }
                else centerTheMap();
                follow = true;
            }
        });
        mapView.preLoad();
        mapView.setSatellite(true);
        mapController = mapView.getController();
        // Restores the zoom level that onStop saved.
        int m_zoom = SettingBase.getZoom(this, SettingBase.zoom);
        mapController.setZoom(m_zoom);
        camera_btn = (Button) this.findViewById(R.id.main_btn_camera);
        camera_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the camera only when Start_layout has a newer position; otherwise, if
                // Start_layout.parent exists, calls its getPoss with this activity.
                GeoPoint mgp = Start_layout.getNewerPosition();
                if (mgp !=null) {
                    Intent i = new Intent(grMainActivity.this, CameraActivity.class);
                    grMainActivity.this.startActivity(i);

                }
                else {
                    if (Start_layout.parent != null) {
                        Start_layout.parent.getPoss(grMainActivity.this);
                    }
                }
            }
        });
        // The road-work button is kept disabled and hidden; its click listener is empty.
        camera_btn.setEnabled(true);
        roadWork.setEnabled(false);

        roadWork.setVisibility(LinearLayout.INVISIBLE);
        mapView.getOverlays().add(zoomOverlay);
        // Same position choice as the locate button and centerTheMap; with no position at all the
        // map is left uncentered.
        GeoPoint gp1 ;
        if (Start_layout.checkCurrentPositionTime(30000))
            gp1 = Start_layout.getCurrentPosition();
        else
            gp1 = Start_layout.getCurrentNetPosition();
        if (gp1 != null) {
            mapController.setCenter(gp1);
            zoomOverlay.setMyPos(gp1);
        }
        else centerTheMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Инфлейтим меню; это добавляет элементы в action bar, если он присутствует.
        getMenuInflater().inflate(R.menu.menu_layout, menu);
        return true;
    }

       @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Start and stop use the fixed ids 101 and 102; the settings, about and stats ids come
        // from the menu resource; any other item goes to the superclass, and handled items return
        // true.
        switch (item.getItemId()) {
            case IDM_START:
                 startService(new Intent(this, SensorsAandOWorker.class));
                break;
            case IDM_STOP:
                 stopService(new Intent(this, SensorsAandOWorker.class));
                break;
            case R.id.menu_settings:
                Intent settings = new Intent(this, SendActivity.class);
                startActivity(settings);
                break;
                case R.id.menu_about:
                    Intent about = new Intent(this, AboutActivity.class);
                    startActivity(about);
                    break;
                case R.id.menu_stat:
                    Intent stats = new Intent(this, StatsActivity.class);
                    startActivity(stats);
                    break;
            default:
                return super.onOptionsItemSelected(item);
        }

       return true;
    }
    /**
     * Repeats the position choice; does nothing when no position is available and swallows any
     * exception from the lookup or the map calls.
     */
    public void centerTheMap() {
        try {
            GeoPoint point2 ;
            if (Start_layout.checkCurrentPositionTime(30000))
                point2 = Start_layout.getCurrentPosition();
            else
                point2 = Start_layout.getCurrentNetPosition();

            if (point2 != null) {
                mapController.setCenter(point2);
                zoomOverlay.setMyPos(point2);

            }
        } catch (Exception e) {
        }
    }
    @Override
    protected void onStart() {
        super.onStart();

					  }


    private void setLockScreen() {
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                                              this.getClass().getName());
    }

    @Override
    protected void onResume() {
        // Starts the one-second redraw chain 100 ms after resuming; onPause removes it.
        this.refresherVoid();
        this.mWakeLock.acquire();

        super.onResume();
    }

    @Override
    protected void onPause()  {
        // The redraw loop stops while the map is not shown; onResume starts it again.
        refresher.removeCallbacks(refreshStat);
        if (mWakeLock.isHeld())
            mWakeLock.release();

        super.onPause();
    }

    /**
     * Depth-first: detaches each background drawable's callback, recurses into every child, and
     * only after the loop removes the group's children, since the loop reads getChildCount.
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
    protected void onStop()
    {
        // Saves the current zoom under SettingBase.zoom so the next onCreate restores it, then
        // clears the lines held by the overlay.
        HashMap<String, Integer> m = new HashMap<String, Integer>();
        m.put(SettingBase.zoom, mapView.getZoomLevel());
			  SettingBase.putZoom(this, m);
        zoomOverlay.clearLines();
			  super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Required by MapActivity; false reports that no route is shown.
     */
    protected boolean isRouteDisplayed()
    {
        return false;
    }

    /**
     * Back and Home finish the activity and report the key as handled; other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean work = false;
        // Menu is left to the activity, which opens the options menu.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_HOME )
        {
            work = true;
            finish();
        }
        else work = super.onKeyDown(keyCode, event);
        return work;
    }

    /**
     * Required by ReloadMap; the body is empty here.
     */
    public void reloadMap() {

    }
    /**
     * Public entry to start the redraw chain; calling it while a chain runs adds no second chain,
     * because refreshStat removes duplicates.
     */
    public void refresherVoid() {
        this.refresher.postDelayed(refreshStat, 100);
    }
}
