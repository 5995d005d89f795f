/*
 * Computes the sun's azimuth and elevation for a latitude, longitude and epoch-millisecond
 * instant. Days since J2000 give the sun's ecliptic longitude, which becomes right ascension and
 * declination; sidereal time and longitude then give the hour angle, and from that the horizontal
 * coordinates.
 */
package com.cyvorix.nuc;

/**
 * 太阳高度/方位角估算。纯数学、无 Android 依赖。
 */
public final class Sun {

    private Sun() { /* utility */ }

    /** @return {方位角°（正北0顺时针）, 高度角°（>0 在地平线上）}；lat/lon 无效返回 null */
    public static double[] azEl(double lat, double lon, long timeMs) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return null;
        // Epoch milliseconds become days, shifted to Julian days and then to days from J2000;
        // timeMs 946728000000 gives d = 0.
        double d = timeMs / 86400000.0 + 2440587.5 - 2451545.0;          // 儒略日 - J2000
        double L = norm(280.460 + 0.9856474 * d);                        // 平黄经
        double g = Math.toRadians(norm(357.528 + 0.9856003 * d));        // 平近点角
        double lam = Math.toRadians(L + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)); // 黄经
        double eps = Math.toRadians(23.439 - 0.0000004 * d);             // 黄赤交角
        double ra = Math.atan2(Math.cos(eps) * Math.sin(lam), Math.cos(lam)); // 赤经
        double dec = Math.asin(Math.sin(eps) * Math.sin(lam));           // 赤纬
        double gmst = norm(18.697374558 + 24.06570982441908 * d);        // 格林尼治恒星时(小时)
        // Longitude counts east as positive; H is left unnormalized because only its sine and
        // cosine are used.
        double H = Math.toRadians(gmst * 15.0 + lon) - ra;               // 时角
        double latR = Math.toRadians(lat);
        // The clamp stops rounding just past ±1 from making asin return NaN.
        double el = Math.asin(clamp(Math.sin(latR) * Math.sin(dec)
                + Math.cos(latR) * Math.cos(dec) * Math.cos(H), -1, 1)); // 高度角
        // The negated east term makes the angle run clockwise from north; norm then maps atan2's
        // -180..180 onto 0..360.
        double az = Math.atan2(-Math.cos(dec) * Math.sin(H),
                Math.sin(dec) * Math.cos(latR) - Math.cos(dec) * Math.sin(latR) * Math.cos(H)); // 方位
        return new double[]{norm(Math.toDegrees(az)), Math.toDegrees(el)};
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Java's % keeps the dividend's sign, so -30 stays -30 and is then shifted to 330.
     */
    private static double norm(double a) { a %= 360; return a < 0 ? a + 360 : a; }
}
