/*
 * Extends the map's user-location overlay with a compass. startSensors registers the
 * rotation-vector sensor, or the accelerometer and magnetometer pair when that sensor is missing
 * or fails to register. onSensorChanged turns each reading into an azimuth, smooths it with
 * CircularMean, offsets it for the display rotation and calls notifyBearingChanged. That method
 * throttles by time and by change, adds magnetic declination when a fix exists, and publishes
 * mCompassBearing and mDeviceHeading to the listener, a local broadcast and the map. Location
 * updates go through updateGpsCourse, where a valid GPS course overrides the compass as the device
 * heading, and drawMyLocation can draw that heading as a line.
 */
package app.map.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.GpsLocationProvider;
import com.mapboxlegacy.mapboxsdk.overlay.UserLocationOverlay;
import com.mapboxlegacy.mapboxsdk.views.MapView;
import com.mapboxlegacy.mapboxsdk.views.safecanvas.ISafeCanvas;
import com.mapboxlegacy.mapboxsdk.views.safecanvas.SafePaint;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;

/**
 * An overlay which shows the user's location.
 */
public class CompassOverlay extends UserLocationOverlay implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor rotationVectorSensor;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Smallest change in degrees, measured against the last notified bearing, that gets published.
     */
    private final double minChangeDegrees;
    /**
     * Throttle window: a reading within this many milliseconds of the last published one is
     * dropped.
     */
    private final double minIntervalMs;
    private BearingListener listener;
    private boolean sensorsRegistered;
    /**
     * Smoothed magnetic azimuth in degrees after the display-rotation offset; NaN until the first
     * rotation update.
     */
    private double sensorAzimuth = Double.NaN;
    private double lastNotifiedBearing = Double.NaN;
    /**
     * The value -1 makes the first reading pass the time check.
     */
    private long lastUpdateTime = -1L;
    private CircularMean bearingFilter;
    /**
     * Scratch buffers reused on every sensor event; gravity and geomagnetic keep the latest
     * reading of each sensor, so an event from either one can rebuild the matrix.
     */
    private float[] gravity;
    private float[] geomagnetic;
    private float[] rotationVector;
    private float[] rotationMatrix;
    private float[] remappedMatrix;
    private float[] orientation;
    /**
     * In degrees: the GPS course while it is valid, else the compass bearing; NaN when unknown.
     */
    protected double mDeviceHeading = Double.NaN;
    /**
     * True-north compass bearing in degrees; NaN until the first reading.
     */
    protected double mCompassBearing = Double.NaN;
    private boolean drawCourseLine;
    private final SafePaint courseLinePaint = new SafePaint();

    /**
     * Any of the three sensors may be null on a device without it; startSensors and stopSensors
     * check for that. filterSize sets how many readings CircularMean averages.
     */
    public CompassOverlay(Context context, GpsLocationProvider locationProvider, MapView mapView, int filterSize, double minChangeInDegrees, int minTimeIntervalMs) {
        super(locationProvider, mapView);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationVectorSensor =
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        gravity = new float[3];
        geomagnetic = new float[3];
        rotationVector = new float[3];

        rotationMatrix = new float[9];
        remappedMatrix = new float[9];

        orientation = new float[3];

        this.minChangeDegrees = minChangeInDegrees;
        this.minIntervalMs = minTimeIntervalMs;

        bearingFilter = new CircularMean(filterSize);
    }

    /**
     * Model field at the fix's latitude, longitude and altitude for the current time; its
     * declination, in degrees with east positive, turns a magnetic azimuth into a true one.
     */
    private GeomagneticField getGeomagneticField(Location currentLocation) {
        return new GeomagneticField(
            (float) currentLocation.getLatitude(),
            (float) currentLocation.getLongitude(),
            (float) currentLocation.getAltitude(),
            System.currentTimeMillis());

    }


    private void notifyBearingChanged() {
        // Uses <=, so with a 100 ms window and a last publish at 1000, a reading at 1100 is
        // dropped and one at 1101 passes.
        if (Double.isNaN(sensorAzimuth) || System.currentTimeMillis() - lastUpdateTime <= minIntervalMs) {
            return;
        }
        // Compares the plain difference: a last bearing of 10 and a new one of 12 with a 5 degree
        // threshold differ by 2, so the reading is skipped.
        if (!Double.isNaN(lastNotifiedBearing) && Math.abs(lastNotifiedBearing - sensorAzimuth) < minChangeDegrees) {
            return;
        }
        // Without a fix there is no place to take the declination from, so the magnetic azimuth
        // stands for both values.
        if (getLastFix() == null) {
            mDeviceHeading = mCompassBearing = sensorAzimuth;
        } else {
            // An azimuth of 100 and a declination of 8 give 108; the sum is not wrapped into 0 to
            // 360.
            mCompassBearing = sensorAzimuth + getGeomagneticField(getLastFix()).getDeclination();
            // With a valid GPS course, the device heading stays as updateGpsCourse set it.
            if (!locationHasValidGpsCourse(getLastFix())) // compass
            {
                mDeviceHeading = mCompassBearing;
            }
        }

        // The listener hears the device heading before the broadcast and the compass bearing after
        // it.
        if (listener != null) {
            listener.onDeviceHeading(mDeviceHeading);
        }

        Intent compassIntent = new Intent("update_compass_bearing");
        compassIntent.putExtra("bearing", mCompassBearing);
        LocalBroadcast.getInstance(mContext).sendBroadcast(compassIntent);

        if (listener != null) {
            listener.onCompassBearing(mCompassBearing);
        }

        // Redraws only when a fix exists, since the heading is drawn at the fix.
        if (getLastFix() != null) {
            mMapView.invalidate();
        }

        // Recorded only after a publish, so dropped readings do not move the time or change
        // reference.
        lastNotifiedBearing = sensorAzimuth;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Runs on each location change. The update_gps_course broadcast is always sent, but it carries
     * a bearing extra only when the course is valid; otherwise the heading falls back to the
     * compass bearing, or to NaN before any compass reading.
     */
    private void updateGpsCourse() {
        Intent gpsIntent = new Intent("update_gps_course");
        if (locationHasValidGpsCourse(getLastFix())) {
            mDeviceHeading = getLastFix().getBearing();
            gpsIntent.putExtra("bearing", mDeviceHeading);
        } else {
            if (!Double.isNaN(mCompassBearing)) {
                // use compass
                mDeviceHeading = mCompassBearing;
            } else // unknown
            {
                mDeviceHeading = Double.NaN;
            }
        }

        if (listener != null) {
            listener.onDeviceHeading(mDeviceHeading);
        }

        LocalBroadcast.getInstance(mContext).sendBroadcast(gpsIntent);
    }

    @Override
    public void disableFollowLocation() {
        // Leaving follow mode also switches off map auto-rotation in settings.
        if (SettingsStore.isMapAutoRotationEnabled(mContext)) {
            SettingsStore.setMapAutoRotationEnabled(mContext, false);
        }

        super.disableFollowLocation();
    }

    public void stopSensors() {
        // Unregisters whatever startSensors may have registered; the pair is touched only when
        // both sensors exist, matching startSensors.
        if (rotationVectorSensor != null) {
            sensorManager.unregisterListener(this, rotationVectorSensor);
        }
        if (accelerometer != null && magnetometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
        }
        sensorsRegistered = false;
    }

    public void startSensors() {
        // Prefers the rotation-vector sensor; the accelerometer and magnetometer are tried only
        // when it is missing or its registration fails.
        boolean rotationVectorSensorRegistered = false;
        if (rotationVectorSensor != null) {
            rotationVectorSensorRegistered =
                sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        }
        boolean accelerometerOrMagnetometerRegistered = false;
        if (rotationVectorSensorRegistered == false) {
            if (accelerometer != null && magnetometer != null) {
                accelerometerOrMagnetometerRegistered =
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                // The registration call comes before ||, so the magnetometer is registered even
                // when the accelerometer already was; the flag is true if either succeeded.
                accelerometerOrMagnetometerRegistered =
                    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI) || accelerometerOrMagnetometerRegistered;
            }
        }
        sensorsRegistered =
            rotationVectorSensorRegistered || accelerometerOrMagnetometerRegistered;
    }

    /**
     * A fix has a usable course when it carries a bearing and a speed above zero.
     */
    protected boolean locationHasValidGpsCourse(Location location) {
        return location != null && location.hasBearing() && location.hasSpeed() && location.getSpeed() > 0;
    }

    /**
     * In metres per second; 0 without a fix or a speed.
     */
    public float getLastSpeed() {
        Location fix = getLastFix();
        return fix != null && fix.hasSpeed() ? fix.getSpeed() : 0;
    }

    public void setDrawCourseLineEnabled(boolean enabled) {
        drawCourseLine = enabled;
    }

    /**
     * With the course line on, a line runs from the location along the device heading to the
     * edge of the view.
     */
    @Override
    protected void drawMyLocation(ISafeCanvas canvas, MapView mapView, Location lastFix) {
        if (drawCourseLine && !Double.isNaN(mDeviceHeading)) {
            PointF start = getDrawingPositionOnScreen(mapView.getProjection(), lastFix, null);
            // Using the view diagonal as the length makes the line leave the view from any
            // on-screen start. Heading 0 points up because screen y grows downward; heading 90
            // gives sin 1 and cos 0, a line straight to the right.
            double length = Math.hypot(mapView.getWidth(), mapView.getHeight());
            double radians = Math.toRadians(mDeviceHeading);
            courseLinePaint.setStrokeWidth(3f);
            canvas.drawLine(start.x, start.y, start.x + length * Math.sin(radians), start.y - length * Math.cos(radians), courseLinePaint);
        }
        // Drawn after the line so the location marker sits on top of it.
        super.drawMyLocation(canvas, mapView, lastFix);
    }

    public double getDeviceHeading() {
        return mDeviceHeading;
    }

    public void setListener(BearingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapView mapView) {
        LatLng currentLocation = getMyLocation();
        // With tracking on and a known location, a double tap zooms in around the user's location.
        if (SettingsStore.isTrackLocationEnabled(mContext) && currentLocation != null) {
            return mapView.zoomInFixing(currentLocation, false);
        }

        return super.onDoubleTap(e, mapView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Never consumes touch events and skips super's handling.
        return false;
    }

    /**
     * GPS location changed: updates the device heading from the GPS course.
     */
    @Override
    public void onLocationChanged(Location location, GpsLocationProvider source) {
        // Super runs first; updateGpsCourse then reads getLastFix, not the location passed here.
        super.onLocationChanged(location, source);
        updateGpsCourse();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean rotationUpdated = false;
        // Accelerometer and magnetometer events each store their vector and rebuild the matrix
        // from both latest vectors; getRotationMatrix returns false when either vector is too
        // weak, as while one is still all zero. remappedMatrix receives the inclination matrix
        // here.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                rotationUpdated = SensorManager.getRotationMatrix(rotationMatrix, remappedMatrix, gravity, geomagnetic);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                rotationUpdated = SensorManager.getRotationMatrix(rotationMatrix, remappedMatrix, gravity, geomagnetic);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                System.arraycopy(event.values, 0, rotationVector, 0, 3);
                // The rotation vector always yields a matrix, so this path always counts as
                // updated.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                rotationUpdated = true;
                break;
        }


        if (rotationUpdated) {
            // orientation[0] is the azimuth in radians, in the range -π to π, so it is averaged
            // before being converted to degrees.
            SensorManager.getOrientation(rotationMatrix, orientation);
            bearingFilter.add(orientation[0]);
            sensorAzimuth = Math.toDegrees(bearingFilter.getMean());

            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            // Adds the display rotation to the azimuth. The % keeps the sign, so -100 with
            // ROTATION_90 gives -10, while 170 with ROTATION_270 gives 440 % 360 = 80. ROTATION_0
            // leaves the azimuth unchanged.
            switch (rotation) {
                case Surface.ROTATION_90:
                    sensorAzimuth = (sensorAzimuth + 90D) % 360D;
                    break;
                case Surface.ROTATION_180:
                    sensorAzimuth = (sensorAzimuth + 180D) % 360D;
                    break;
                case Surface.ROTATION_270:
                    sensorAzimuth = (sensorAzimuth + 270D) % 360D;
                    break;
            }
        }
        // Runs for every event, even one without a new matrix; its own checks decide whether
        // anything is published.
        notifyBearingChanged();
    }

    /**
     * Both callbacks take degrees; onDeviceHeading can receive NaN from updateGpsCourse when no
     * heading is known.
     */
    public interface BearingListener {
        void onDeviceHeading(double degrees);

        void onCompassBearing(double degrees);
    }
}
