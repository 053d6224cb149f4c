/*
 * Static helpers for an event app. They parse strings to numbers with fallbacks, format id lists
 * and hex, and cut timestamps to local midnight. They also test event times against the current
 * clock, do spherical distance and bounding-box math, and pack floats into a native-order buffer.
 * The time checks rely on cutTime, which maps a millisecond timestamp to the start of its local
 * day, so two equal cut values mean the same calendar day. isStarted, isOld and isWillStarInHour
 * treat a zero start or end as unset and fall back to createdAt.
 */
package com.quanolor.event;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.network.commands.LocalTimeDateOnlyFormatter;
import com.quanolor.event.network.commands.LocalTimeFormatter;
import com.google.android.maps.GeoPoint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public final class Utils {

    /**
     * getDistance multiplies an angle in radians by this value, so with 6371000 its result is in
     * meters, matching DELTA_METERS_FOR_CONTACTS.
     */
    public static final double EARTH_RADIUS_KM = 6371000.0D;

    /**
     * Used by timeToString for timestamps that are not an exact multiple of one hour.
     */
    final static LocalTimeFormatter timeFormat = new LocalTimeFormatter();

    /**
     * Used by timeToString for timestamps that are an exact multiple of one hour.
     */
    final static LocalTimeDateOnlyFormatter timeDateFormat = new LocalTimeDateOnlyFormatter();

    /**
     * Joins ids with commas and no spaces, so ids 1, 2, 3 give "1,2,3". A null or empty collection
     * gives "", and a null element prints as "null".
     */
    public static String toString(Collection<Long> ids) {
        if ((ids == null) || ids.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<Long> iterator = ids.iterator(); iterator.hasNext();) {
            sb = sb.append(String.valueOf(iterator.next())).append(",");
        }
        // Drops the trailing comma that the loop leaves after the last id.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Any parse failure returns defaultValue instead of throwing, including null, "12a" or a
     * number outside the long range.
     */
    public static long toLong(String value, long defaultValue) {
        try {
            return Long.valueOf(value);
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Same fallback as toLong, but limited to the int range, so "3000000000" returns defVal.
     */
    public static int toInt(String r, int defVal) {
        try {
            return Integer.valueOf(r);
        } catch (Exception ignored) {
        }
        return defVal;
    }

    /**
     * Returns local midnight of the day containing time, using a Calendar in the default time
     * zone.
     */
    public static long cutTime(long time) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(time);
        cutTime(c);
        return c.getTimeInMillis();
    }

    /**
     * Zeroes minute, second and millisecond in place on the given Calendar, leaving the hour as it
     * is.
     */
    public static void cutMinutes(Calendar c) {
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Mutates c to midnight of its own day. Hour is set first, then cutMinutes clears the smaller
     * fields.
     */
    public static void cutTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        cutMinutes(c);
    }

    /**
     * Midnight today minus delta days. For example, 0 gives today's midnight, 1 gives yesterday's
     * midnight, and a negative delta moves into the future.
     */
    public static long getDateMinus(int delta) {
        Calendar c = Calendar.getInstance();
        cutTime(c);
        c.add(Calendar.DAY_OF_MONTH, -delta);
        return c.getTimeInMillis();
    }

    /**
     * Lowercase hex with two characters per byte, so the result length is twice data.length.
     */
    public static String toHex(byte[] data) {
        final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] buffer = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints "ff"
            // instead of indexing with a negative value.
            int v = data[i] & 0xff;
            buffer[i * 2 + 0] = HEX_DIGITS[v / 16];
            buffer[i * 2 + 1] = HEX_DIGITS[v % 16];
        }
        return new String(buffer);
    }

    /**
     * Zero-padded to 16 digits, with negatives shown in two's complement: -1 gives
     * "ffffffffffffffff".
     */
    public static String toHex(long l) {
        return String.format("%016x", l);
    }

    public static String toHex(int i) {
        return String.format("%08x", i);
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean isNowinRange(long start, long end) {
        long now = System.currentTimeMillis();
        return (now >= start) && (now <= end);
    }

    /**
     * True only when start has already passed and falls on the current local day.
     */
    public static boolean isTodayBeforeNow(long start) {
        Log.d("TODAY", "isTodayBeforeNow");
        long now = System.currentTimeMillis();
        return (now >= start) && (cutTime(now) == cutTime(start));
    }

    /**
     * Unlike isTodayBeforeNow, start may also be later today.
     */
    public static boolean isToday(long start) {
        long now = System.currentTimeMillis();
        return cutTime(now) == cutTime(start);
    }

    /**
     * Returns the decimal text with any comma replaced by a period.
     */
    public static String convertToGoogleCoord(float v) {
        return String.valueOf(v).replace(',', '.');
    }

    public static String toString(double v) {
        return String.valueOf(v).replace(',', '.');
    }

    /**
     * Expects "lat;lon" with integer parts passed straight to GeoPoint, whose constructor takes
     * microdegrees. An unparsable part becomes 0, and a string without ';' makes values[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public static GeoPoint locToGeoPoint(String loc) {
        String[] values = loc.split(";");
        return new GeoPoint(toInt(values[0], 0), toInt(values[1], 0));
    }

    /**
     * Divides by 1609 meters per mile and rounds, so 5000 becomes 3.
     */
    public static int toMiles(int radius) {
        return Math.round(radius / 1609f);
    }

    /**
     * Threshold in getDistance units below which isLocationsEqual counts two points as the same
     * place.
     */
    private static final int DELTA_METERS_FOR_CONTACTS = 50;

    /**
     * Two nulls are equal, and exactly one null is not equal. Otherwise the points are equal when
     * they lie closer than DELTA_METERS_FOR_CONTACTS.
     */
    public static boolean isLocationsEqual(Location loc1, Location loc2) {
        if ((loc1 == null) && (loc2 == null)) {
            return true;
        } else if ((loc1 != null) && (loc2 != null)) {
            return getDistance(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(),
                loc2.getLongitude()) < DELTA_METERS_FOR_CONTACTS;
        }
        return false;
    }

    /**
     * With an end time, the event is old once that time has passed. With endTime 0, it is old once
     * it was created on an earlier local day than today.
     */
    public static boolean isOld(long endTime, long createdAt) {
        long now = System.currentTimeMillis();

        boolean isOld = true;
        if (endTime != 0) {
            isOld = endTime < now;
        } else {
            isOld = cutTime(createdAt) < cutTime(now);
        }
        return isOld;
    }

    /**
     * The first case needs both start and end set and now inside them. The second case covers an
     * open event (end 0): it has started if its start, or createdAt when start is 0, is earlier
     * today. For example, start 0, end 0 and createdAt this morning give true.
     */
    public static boolean isStarted(long start, long end, long createdAt) {
        long date = start == 0 ? createdAt : start;
        return (((start != 0) && (end != 0)) && isNowinRange(start, end))
            || ((date != 0) && (end == 0) && (isTodayBeforeNow(date)));
    }

    /**
     * Widens the range to begin one hour before start, so it is true from an hour ahead of the
     * start until end.
     */
    public static boolean isHourBeforeStart(long start, long end) {
        if (start == 0) {
            return false;
        }
        start = start - 60 * 60 * 1000;
        return (start != 0) && (end != 0) && isNowinRange(start, end);
    }

    /**
     * Returns the text before the first space, so "Event Owner" becomes "Event". Null or empty
     * input gives "".
     */
    public static String cutName(String ownerName) {
        if (TextUtils.isEmpty(ownerName)) {
            return "";
        }
        int pos = ownerName.indexOf(" ");
        if (pos != -1) {
            ownerName = ownerName.substring(0, pos);
        }
        return ownerName;
    }

    /**
     * True when the start (or createdAt if start is 0) lies within the next hour, inclusive.
     */
    public static boolean isWillStarInHour(long start, long createdAt) {
        long date = start == 0 ? createdAt : start;
        long now = System.currentTimeMillis();
        long nowInHour = now + 1 * 60 * 60 * 1000;

        return (date >= now) && (date <= nowInHour);
    }

    /**
     * A timestamp with any remainder modulo one hour uses the time formatter. An exact hour
     * multiple, such as a value set to midnight UTC, uses the date-only formatter.
     */
    public static String timeToString(long time) {
        if ((time % (60 * 60 * 1000)) > 0) {
            return timeFormat.format(time);
        } else {
            return timeDateFormat.format(time);
        }
    }

    /**
     * Returns 0 on any parse failure, including null, so 0 cannot be told apart from a bad input.
     */
    public static double toDouble(String string) {
        double ret = 0;
        try {
            ret = Double.parseDouble(string);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Great-circle distance by the spherical law of cosines, truncated to int.
     */
    public static int getDistance(double pointLat, double pointLon, double latitude, double longitude) {
        int distance = -1;

        // A first point with latitude or longitude exactly 0 skips the calculation and returns -1.
        if ((0.0D != pointLat) && (0.0D != pointLon)) {
            double lat1 = Math.toRadians(latitude);
            double lng1 = Math.toRadians(longitude);
            double lat2 = Math.toRadians(pointLat);
            double lng2 = Math.toRadians(pointLon);

            double sinLat1 = Math.sin(lat1);
            double cosLat1 = Math.cos(lat1);
            double sinLat2 = Math.sin(lat2);
            double cosLat2 = Math.cos(lat2);

            distance = (int)(Math.acos(sinLat1 * sinLat2 + cosLat1 * cosLat2 * Math.cos(lng2 - lng1)) * EARTH_RADIUS_KM);
        }

        return distance;
    }

    /**
     * True when the timestamp's local hour or minute is non-zero. Times at exactly local midnight
     * count as date-only.
     */
    public static boolean isFullDateFormat(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return c.get(Calendar.HOUR_OF_DAY) > 0 || c.get(Calendar.MINUTE) > 0;
    }

    /**
     * Scales degrees by 1000 and truncates toward zero, so 55.7558 becomes 55755.
     */
    public static long getRequestCoord(double coord) {
        return (long)(1000 * coord);
    }

    /**
     * Returns two corners as {lat, lng} pairs, first at bearing -45 (north-west) and then at
     * bearing 135 (south-east). Stepping sizeKm times the square root of 2 along a diagonal puts
     * each corner about sizeKm north or south and east or west of the center.
     */
    public static double[][] squareWithHalfSize(double latitude, double longitude, double sizeKm) {
        final double Sqrt2 = 1.4142135623731;
        double distanceFromCenterKm = sizeKm * Sqrt2;
        double[] startPoint = locationAtBearing(latitude, longitude, -45, distanceFromCenterKm);
        double[] endPoint = locationAtBearing(latitude, longitude, 135, distanceFromCenterKm);
        return new double[][] {
            startPoint, endPoint
        };
    }

    /**
     * Destination-point formula on a sphere. The distance is turned into an angle by dividing by
     * EARTH_RADIUS_KM, and the result is returned in degrees.
     */
    private static double[] locationAtBearing(double latitude, double longitude, double bearing, double distanceInKm) {
        double locationLat = Math.toRadians(latitude);
        double locationLng = Math.toRadians(longitude);
        double angular_distance = distanceInKm / EARTH_RADIUS_KM;
        double bearingRadians = Math.toRadians(bearing);

        double newLat = Math.asin(Math.sin(locationLat) * Math.cos(angular_distance)
            + Math.cos(locationLat) * Math.sin(angular_distance) * Math.cos(bearingRadians));
        double newLng = locationLng + Math.atan2(Math.sin(bearingRadians) * Math.sin(angular_distance)
            * Math.cos(locationLat), Math.cos(angular_distance) - Math.sin(locationLat) * Math.sin(newLat));

        // Wraps longitude into [-π, π). For example, 3.5 rad becomes 3.5 - 2π, about -2.78 rad.
        newLng = (newLng + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        return new double[] {
            Math.toDegrees(newLat), Math.toDegrees(newLng)
        };
    }

    /**
     * Copies vertices into a direct buffer of 4 bytes per float.
     */
    public static FloatBuffer toBuffer(float[] vertices) {
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        // The order must be set before asFloatBuffer, because the float view takes the byte order
        // the byte buffer has at that moment.
        vertexByteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();
        // The put leaves the position at the end, so the next step rewinds it to 0 so that readers
        // start at the first float.
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        return vertexBuffer;
    }

    /**
     * Compares year, month and day in the default time zone, so two times an hour apart across
     * midnight give false.
     */
    public static boolean isSameDay(long milli1, long milli2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(milli1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(milli2);
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
            && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }
}
