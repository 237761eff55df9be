package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Fields of a track 2 (or track 3) image: PAN, separator ('=' on the stripe, 'D' in the chip's
 * track 2 equivalent), expiry date YYMM and the three-digit service code.
 */
public class TrackUtils {

    private TrackUtils() {
    }

    private static int separator(String track) {
        if (track == null) {
            return -1;
        }
        int index = track.indexOf('=');
        if (index < 0) {
            index = track.toUpperCase().indexOf('D');
        }
        return index;
    }

    /** The PAN: the digits before the separator (a leading start sentinel ';' dropped); null if none. */
    public static String getCardNo(String track) {
        int index = separator(track);
        if (index <= 0) {
            return null;
        }
        String pan = track.substring(0, index);
        return pan.startsWith(";") ? pan.substring(1) : pan;
    }

    /** The expiry date YYMM after the separator; null if the track is too short. */
    public static String getExpiredDate(String track) {
        int index = separator(track);
        if (index < 0 || track.length() < index + 5) {
            return null;
        }
        return track.substring(index + 1, index + 5);
    }

    /** The service code after the expiry date; null if the track is too short. */
    public static String getServiceCode(String track) {
        int index = separator(track);
        if (index < 0 || track.length() < index + 8) {
            return null;
        }
        return track.substring(index + 5, index + 8);
    }

    /** A service code starting with 2 or 6 says the card also has a chip. */
    public static boolean isMagWithIC(String track) {
        String serviceCode = getServiceCode(track);
        return serviceCode != null && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
    }
}
