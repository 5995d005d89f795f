/*
 * Gathers GPS fixes, per-satellite signal status, dilution-of-precision values from NMEA GSA
 * sentences and device orientation into public fields that a caller reads directly. start()
 * registers the location, GNSS-status, NMEA and sensor listeners, all delivered on the main
 * looper, so every field is written on the main thread; stop() removes them again. Each listener
 * updates its own fields and then calls scheduleRedraw(), which also recomputes magnetic
 * declination from the last position and notifies the Listener at most once per 100 ms.
 * trueHeading() combines the sensor heading with that declination.
 */
package com.cyvorix.nuc;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/** Collects GPS fixes, satellite status, NMEA DOP values and orientation sensor data. */
public class GnssRepository {
  /**
   * One satellite entry built per GnssStatus index; azimuth and elevation are in degrees and cn0
   * in dB-Hz.
   */
  public static class Sat {
    public int svid, constellation;
    public float azimuth, elevation, cn0;
    public boolean usedInFix;
  }

  public interface Listener { void onGnssUpdate(); }

  /**
   * Minimum gap between Listener notifications, measured with uptimeMillis; updates that arrive
   * inside the gap still change the fields but fire no callback of their own.
   */
  private static final long REDRAW_MIN_MS = 100;

  private final LocationManager lm;
  private final SensorManager sm;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Listener listener;

  public final List<Sat> sats = new ArrayList<>();
  public int satUsed = 0, satVisible = 0;
  /**
   * NaN marks "not yet known" for every measurement; callers test with isNaN rather than zero.
   */
  public double lat = Double.NaN, lon = Double.NaN, alt = Double.NaN;
  public float speed = Float.NaN, accuracy = Float.NaN, bearing = Float.NaN;
  public long fixTime = 0;
  /**
   * elapsedRealtime() at the moment the last fix arrived; 0 means no fix yet, which fixAge() turns
   * into Long.MAX_VALUE.
   */
  public long lastFixElapsed = 0;

  public float pdop = Float.NaN, hdop = Float.NaN, vdop = Float.NaN;
  public float heading = Float.NaN, pitch = Float.NaN, roll = Float.NaN;
  public float declination = Float.NaN;
  public boolean hasCompass = false;
  public boolean hasBarometer = false;
  /**
   * Latest rotation-vector x, y, z; only read once haveRotVec is true.
   */
  private final float[] rotVec = new float[3];
  private float[] rotMatrix = new float[9];
  private float[] orientation = new float[3];
  private boolean haveRotVec = false;

  private long lastRedraw = 0;
  private boolean started = false;

  /**
   * Resets fix, satellite and DOP fields to their empty state, but keeps orientation, declination
   * and the compass/barometer flags.
   */
  public void clearSnapshot() {
    sats.clear(); satUsed = 0; satVisible = 0;
    lat = lon = alt = Double.NaN; speed = accuracy = bearing = Float.NaN;
    fixTime = 0; lastFixElapsed = 0;
    pdop = hdop = vdop = Float.NaN;
  }

  public GnssRepository(Context ctx, Listener l) {
    this.lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    this.sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    this.listener = l;
  }

  public void start() {
    // The started flag makes repeated calls do nothing, so listeners are never registered twice.
    if (started) return; started = true;
    // GPS updates every 1000 ms with no minimum distance; each registration swallows its own
    // exception (for example a missing location permission) so the others still get registered.
    try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locListener, main.getLooper()); } catch (Exception ignored) {}
    try { lm.registerGnssStatusCallback(gnssCallback, main); } catch (Exception ignored) {}
    try { lm.addNmeaListener(nmeaListener, main); } catch (Exception ignored) {}
    Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    // hasCompass is set here only if a rotation-vector sensor exists; onAccuracyChanged may later
    // clear it again.
    if (rv != null) { hasCompass = true; sm.registerListener(sensorListener, rv, SensorManager.SENSOR_DELAY_UI, main); }
    sm.registerListener(sensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI, main);
  }

  public void stop() {
    if (!started) return; started = false;
    try { lm.removeUpdates(locListener); } catch (Exception ignored) {}
    try { lm.unregisterGnssStatusCallback(gnssCallback); } catch (Exception ignored) {}
    try { lm.removeNmeaListener(nmeaListener); } catch (Exception ignored) {}
    sm.unregisterListener(sensorListener);
  }

  public boolean isRunning() { return started; }
  /**
   * Milliseconds since the last fix, or Long.MAX_VALUE before the first one, so "age > limit"
   * checks treat no fix as stale.
   */
  public long fixAge() {
    return lastFixElapsed == 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - lastFixElapsed;
  }

  /* ---- listeners ---- */

  private final LocationListener locListener = new LocationListener() {
    @Override public void onLocationChanged(Location loc) {
      lat = loc.getLatitude(); lon = loc.getLongitude();
      // Optional values keep their previous reading when the new fix lacks them, while latitude
      // and longitude are always replaced.
      if (loc.hasAltitude()) alt = loc.getAltitude();
      if (loc.hasSpeed()) speed = loc.getSpeed();
      if (loc.hasAccuracy()) accuracy = loc.getAccuracy();
      if (loc.hasBearing()) bearing = loc.getBearing();
      fixTime = loc.getTime();
      lastFixElapsed = SystemClock.elapsedRealtime();
      scheduleRedraw();
    }
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
  };

  private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
    @Override public void onStarted() {}
    @Override public void onStopped() {}
    @Override public void onFirstFix(int ttff) {}
    @Override public void onSatelliteStatusChanged(GnssStatus status) {
      int n = status.getSatelliteCount();
      // The list is rebuilt from scratch on every status, so it only ever holds the satellites of
      // the latest report.
      sats.clear();
      int used = 0;
      for (int i = 0; i < n; i++) {
        Sat s = new Sat();
        s.svid = status.getSvid(i);
        s.constellation = status.getConstellationType(i);
        s.azimuth = status.getAzimuthDegrees(i);
        s.elevation = status.getElevationDegrees(i);
        s.cn0 = status.getCn0DbHz(i);
        s.usedInFix = status.usedInFix(i);
        if (s.usedInFix) used++;
        sats.add(s);
      }
      // satVisible counts every reported satellite, satUsed only those flagged usedInFix; for
      // example 12 reported with 7 used gives 12 and 7.
      satVisible = n; satUsed = used;
      scheduleRedraw();
    }
  };

  private final OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
    @Override public void onNmeaMessage(String nmea, long timestamp) {
      // Ignores any message shorter than 20 characters and returns when "GSA" occurs nowhere in
      // it.
      if (nmea == null || nmea.length() < 20) return;
      int p = nmea.indexOf("GSA");
      if (p != 3 && p != 4 && p < 0) return;
      int star = nmea.indexOf('*');
      // Drops the checksum part from '*' onward before splitting on commas.
      String body = star > 0 ? nmea.substring(0, star) : nmea;
      String[] parts = body.split(",");
      // A GSA sentence has the mode fields, 12 satellite slots, then PDOP, HDOP and VDOP at
      // indexes 15, 16 and 17, so fewer than 18 fields cannot hold the DOP values.
      if (parts.length < 18) return;
      if (!parts[0].endsWith("GSA")) return;
      // Field 2 is the fix mode, where 1 means no fix, so its DOP values are not taken.
      if ("1".equals(parts[2])) return;
      // An empty or unparsable field keeps the previous value instead of turning it into NaN.
      pdop = parseFloat(parts[15], pdop);
      hdop = parseFloat(parts[16], hdop);
      vdop = parseFloat(parts[17], vdop);
      scheduleRedraw();
    }
  };

  private final SensorEventListener sensorListener = new SensorEventListener() {
    @Override public void onSensorChanged(SensorEvent e) {
      if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
        // Only the first three components are copied, even when the event carries more.
        int n = Math.min(3, e.values.length);
        System.arraycopy(e.values, 0, rotVec, 0, n);
        haveRotVec = true;
      } else if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        // Tilt from gravity alone: pitch = asin(-ax/|a|), roll = asin(ay/|a|); a device lying flat
        // with a = (0, 0, 9.81) gives pitch 0 and roll 0.
        float ax = e.values[0], ay = e.values[1], az = e.values[2];
        float norm = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // Skips near-zero readings, where dividing by the norm would be meaningless.
        if (norm > 0.1f) {
          pitch = (float) Math.toDegrees(Math.asin(-ax / norm));
          roll = (float) Math.toDegrees(Math.asin(ay / norm));
        }
      }
      // Once any rotation vector has been seen, its pitch and roll overwrite the accelerometer
      // values on every event, including accelerometer events.
      if (haveRotVec) {
        SensorManager.getRotationMatrixFromVector(rotMatrix, rotVec);
        SensorManager.getOrientation(rotMatrix, orientation);
        float az = (float) Math.toDegrees(orientation[0]);
        float pitchDeg = (float) Math.toDegrees(orientation[1]);
        float rollDeg = (float) Math.toDegrees(orientation[2]);
        // getOrientation returns azimuth in radians within ±π; norm360 maps -90° to 270°.
        heading = norm360(az); // magnetic heading, 0=N
        pitch = pitchDeg; roll = rollDeg;
      }
      scheduleRedraw();
    }
    @Override public void onAccuracyChanged(Sensor s, int accuracy) {
      if (s.getType() == Sensor.TYPE_ROTATION_VECTOR) {
        // Accuracy at or below LOW marks the compass unusable; higher accuracy marks it usable
        // again.
        if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
          hasCompass = false;
        } else {
          hasCompass = true;
        }
      }
    }
  };

  /* ---- helpers ---- */

  private void scheduleRedraw() {
    // uptimeMillis only advances forward, so the throttle is unaffected by changes to the wall
    // clock.
    long nowMs = SystemClock.uptimeMillis();
    if (nowMs - lastRedraw < REDRAW_MIN_MS) return;
    lastRedraw = nowMs;
    // lat == lat is false only for NaN, so declination is computed only after a fix; a missing
    // altitude is taken as 0 m.
    if (lat == lat && lon == lon) {
      GeomagneticField gf = new GeomagneticField(
          (float) lat, (float) lon,
          Float.isNaN((float) alt) ? 0f : (float) alt,
          System.currentTimeMillis());
      declination = gf.getDeclination();
    }
    if (listener != null) listener.onGnssUpdate();
  }

  /**
   * Returns the fallback for null, empty or non-numeric text, so one bad field never erases an
   * earlier reading.
   */
  private static float parseFloat(String s, float fallback) {
    if (s == null || s.length() == 0) return fallback;
    try { return Float.parseFloat(s); } catch (NumberFormatException e) { return fallback; }
  }

  /**
   * Adds declination to magnetic heading; heading 350° with declination 15° gives 365°, normalised
   * to 5°; with no declination the magnetic heading is returned unchanged.
   */
  public float trueHeading() {
    if (Float.isNaN(heading)) return Float.NaN;
    if (Float.isNaN(declination)) return heading;
    return norm360(heading + declination);
  }

  /**
   * Wraps any angle into [0, 360): -30 gives 330 and 725 gives 5, because Java's % keeps the sign
   * of the dividend.
   */
  public static float norm360(float deg) {
    if (Float.isNaN(deg)) return deg;
    deg = deg % 360f;
    if (deg < 0) deg += 360f;
    return deg;
  }
}
