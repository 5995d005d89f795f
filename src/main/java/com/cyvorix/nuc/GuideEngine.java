/*
 * Guides the user toward one stored target point and turns each position update into a snapshot of
 * distance, absolute and relative bearing, arrival state and staleness. forPoint creates an engine
 * and start() arms it; until then, and after stop() or an automatic stop, update() returns
 * snapshots with only target fields filled. Between calls it keeps the previous position for a
 * motion bearing and an arrived flag whose thresholds differ for entering and leaving.
 */
package com.cyvorix.nuc;

/** GPS methodology used:
 *  1. distance  : Haversine (spherical Earth, R = 6371008.8 m)
 *  2. leg bearing : initial great-circle bearing (forward azimuth)
 *  3. hysteresis : arrive within 20 m, leave again beyond 20 m + 12 m
 *  4. heading   : prefer measured heading; fall back to motion bearing
 *  5. trust     : mark stale if no fix for > 15 s; auto-stop after 180 s without a fix */
public final class GuideEngine {

    public static final double ARRIVE_M = 20.0;
    public static final double ARRIVE_LEAVE_M = 12.0;
    /**
     * Mean Earth radius in metres used by the haversine distance.
     */
    static final double R = 6_371_008.8;

    public static final long STALE_MS = 15_000;

    public static final int EV_NONE = 0;
    public static final int EV_AUTO_STOP = 3;

    private boolean active;
    private String name = "";
    private double tLat = Double.NaN, tLon = Double.NaN;

    private double prevLat = Double.NaN, prevLon = Double.NaN;

    private boolean arrived;

    private double moveBearing = Double.NaN;

    public static final class Snap {
        public boolean active;
        public String name = "";
        public double targetLat = Double.NaN, targetLon = Double.NaN;
        public boolean hasFix;
        public boolean stale;
        public boolean arrived;
        public double distM = Double.NaN;
        public double bearingDeg = Double.NaN;     // absolute, [0,360)
        public double relBearingDeg = Double.NaN;  // relative, (-180,180]
        public int event = EV_NONE;
    }

    /**
     * Returns null when either coordinate is NaN, and substitutes a default label when the label
     * is null or empty.
     */
    public static GuideEngine forPoint(double lat, double lon, String label) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return null;
        GuideEngine e = new GuideEngine();
        e.name = (label == null || label.isEmpty()) ? "目标点" : label;
        e.tLat = lat;
        e.tLon = lon;
        return e;
    }

    public boolean isActive() { return active; }

    /**
     * Clears the previous position, motion bearing and arrival so a restarted guide does not reuse
     * old movement.
     */
    public void start() {
        active = true;
        prevLat = prevLon = Double.NaN;
        moveBearing = Double.NaN;
        arrived = false;
    }

    public void stop() { active = false; }

    /**
     * fixTime and now must be milliseconds on the same clock; a fixTime of 0 is treated as having
     * no fix time, which marks the snapshot stale.
     */
    public Snap update(double lat, double lon, double compassHeadingDeg, long fixTime, long now) {
        Snap s = new Snap();
        s.active = active;
        s.name = name;
        s.targetLat = tLat; s.targetLon = tLon;
        if (!active) return s;

        s.hasFix = !Double.isNaN(lat) && !Double.isNaN(lon);
        s.stale = !s.hasFix || fixTime == 0 || (now - fixTime) > STALE_MS;
        if (!s.hasFix) {
            s.arrived = arrived;
            staleStop(s, now, fixTime == 0 ? now : fixTime);
            return s;
        }

        if (!Double.isNaN(prevLat)) {
            double mb = bearing(prevLat, prevLon, lat, lon);
            // The motion bearing is replaced only after more than 0.5 m of movement, so GPS jitter
            // while standing still does not spin it.
            if (!Double.isNaN(mb) && metres(prevLat, prevLon, lat, lon) > 0.5) moveBearing = mb;
        }
        prevLat = lat; prevLon = lon;

        // A measured compass heading wins; without it the last motion bearing is used, and with
        // neither the relative bearing stays NaN.
        double hdg = !Double.isNaN(compassHeadingDeg) ? compassHeadingDeg : moveBearing;

        s.distM = metres(lat, lon, tLat, tLon);
        s.bearingDeg = bearing(lat, lon, tLat, tLon);
        if (!Double.isNaN(hdg) && !Double.isNaN(s.bearingDeg)) {
            s.relBearingDeg = norm(s.bearingDeg - hdg);
        }

        // Hysteresis: arrived turns on at 20 m or less and off only beyond 32 m; between them it
        // keeps its previous value, so at 25 m after arriving it stays arrived.
        if (s.distM <= ARRIVE_M) arrived = true;
        else if (s.distM > ARRIVE_M + ARRIVE_LEAVE_M) arrived = false;
        s.arrived = arrived;

        // fixTime 0 is replaced by now, so such updates never trigger the automatic stop.
        staleStop(s, now, fixTime == 0 ? now : fixTime);
        return s;
    }

    /**
     * More than 180 s since the last fix sets EV_AUTO_STOP in the snapshot and deactivates the
     * engine, so later updates return inactive snapshots until start() is called.
     */
    private void staleStop(Snap s, long now, long lastFix) {
        if (now - lastFix <= 180_000L) return;
        s.event = EV_AUTO_STOP;
        active = false;
    }

    /**
     * Haversine great-circle distance; a 1° change in latitude at constant longitude gives about
     * 111,195 m.
     */
    static double metres(double φ1, double λ1, double φ2, double λ2) {
        if (Double.isNaN(φ1) || Double.isNaN(φ2)) return Double.NaN;
        final double r1 = Math.toRadians(φ1), r2 = Math.toRadians(φ2);
        final double Δφ = Math.toRadians(φ2 - φ1), Δλ = Math.toRadians(λ2 - λ1);
        final double h = Math.sin(Δφ / 2) * Math.sin(Δφ / 2)
                + Math.cos(r1) * Math.cos(r2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        return 2 * R * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static double bearing(double φ1, double λ1, double φ2, double λ2) {
        if (Double.isNaN(φ1) || Double.isNaN(φ2)) return Double.NaN;
        final double r1 = Math.toRadians(φ1), r2 = Math.toRadians(φ2);
        final double Δλ = Math.toRadians(λ2 - λ1);
        final double y = Math.sin(Δλ) * Math.cos(r2);
        final double x = Math.cos(r1) * Math.sin(r2) - Math.sin(r1) * Math.cos(r2) * Math.cos(Δλ);
        final double θ = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields (-180, 180]; adding 360 and taking % 360 maps it to [0, 360), so -90
        // becomes 270 and due east from the equator gives 90.
        return (θ + 360) % 360;
    }

    /**
     * Wraps a bearing difference into (-180, 180]: 270 gives -90, -190 gives 170, and -180 becomes
     * 180.
     */
    static double norm(double b) {
        b %= 360;
        if (b > 180) b -= 360;
        if (b <= -180) b += 360;
        return b;
    }
}
