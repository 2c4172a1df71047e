package lordeVia;

import java.util.Calendar;

public class DateAndTime {

    // Convert a DICOM date string to a Calendar
    public static Calendar DateStr2Calendar(String dateStr) {

        Calendar calendar = Calendar.getInstance(); // This object does not represent a time in
                                                    // milliseconds; the set routines add values as you think.
        calendar.clear();

        // An empty string leaves the calendar cleared, at the epoch, rather than returning null.
        if (!dateStr.isEmpty()) {
            // dateStr must hold at least eight digits as YYYYMMDD; everything from position 6 on
            // is read as the day.
            String yearStr = dateStr.substring(0, 4);
            String monthStr = dateStr.substring(4, 6);
            String dayStr = dateStr.substring(6);
            // Calendar months start at 0, so "12" is stored as 11.
            calendar.set(Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dayStr));
        }

        return (calendar);
    }

    // Convert DICOM date and time strings to a Calendar
    public static Calendar DateTimeStr2Calendar(String dateStr, String timeStr) {

        Calendar calendar = Calendar.getInstance();
        calendar.clear(); // This object does not represent a time in milliseconds; the set routines add values as you think.

        // An empty date ignores the time and returns the cleared calendar.
        if (!dateStr.isEmpty()) {
            String yearStr = dateStr.substring(0, 4);
            String monthStr = dateStr.substring(4, 6);
            String dayStr = dateStr.substring(6);
            if (!timeStr.isEmpty()) {
                // timeStr needs at least six digits HHMMSS; anything after position 6, such as a
                // fraction, is ignored.
                String hourStr = timeStr.substring(0, 2);
                String minStr = timeStr.substring(2, 4);
                String secStr = timeStr.substring(4, 6);
                calendar.set(Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dayStr),
                        Integer.parseInt(hourStr), Integer.parseInt(minStr), Integer.parseInt(secStr));
            } else { // Only the date?
                calendar.set(Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dayStr));
            }
        }

        return (calendar);
    }

    // Convert DICOM date and time strings to a Calendar
    public static Calendar DateTimeStr2Calendar(String datetimeStr) {
        String dateStr = "";
        String timeStr = "";

        if (!datetimeStr.isEmpty()) {
            // An eight-character value leaves timeStr empty, so only the date is set; a longer one
            // needs the full six time digits.
            dateStr = datetimeStr.substring(0, 8); // date YYYYMMDD
            timeStr = datetimeStr.substring(8); // remainder is time HHMMSS
        }

        return (DateTimeStr2Calendar(dateStr, timeStr));
    }

    // Convert a DICOM time string to a Calendar
    public static Calendar TimeStr2Calendar(String timeStr) {
        Calendar retVal = null;

        // Unlike the date converters, empty input returns null here.
        if (!timeStr.isEmpty()) {
            // Get the components of the time
            String hours = timeStr.substring(0, 2);
            String minutes = timeStr.substring(2, 4);
            String seconds = timeStr.substring(4, 6);

            // put the time into the current date
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minutes));
            calendar.set(Calendar.SECOND, Integer.parseInt(seconds));
            retVal = calendar;
        }
        return (retVal);
    }

    // Convert a Calendar to a DICOM date string
    public static String Calendar2DicomDateString(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The year is not padded, while month 3 becomes "03".
        String result = Integer.toString(year);
        if (month < 10)
            result = result.concat("0");
        result = result.concat(Integer.toString(month));
        if (day < 10)
            result = result.concat("0");
        result = result.concat(Integer.toString(day));

        return (result);
    }

    // Convert a Calendar to a DICOM time string
    public static String Calendar2DicomTimeString(Calendar calendar) {

        String result = "";

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        if (hour < 10)
            result = "0";
        result = result.concat(Integer.toString(hour));
        if (minute < 10)
            result = result.concat("0");
        result = result.concat(Integer.toString(minute));
        if (second < 10)
            result = result.concat("0");
        result = result.concat(Integer.toString(second));
        // The six-digit fraction is always zero; milliseconds in the calendar are not carried
        // over.
        result = result.concat(".000000");

        return (result);
    }

    // Gets a Calendar for the current date and time.
    public static Calendar getRightNow() {
        return (Calendar.getInstance());
    }

    // Generate a UID from the long datetime value.
    public static String getInstanceUID() {
        // Return the long datetime value converted to a string.
        return (Long.toString(getRightNow().getTimeInMillis()));
    }

    // Generate a UID of the given length from the long datetime value.
    public static String getInstanceUID(int length) {
        // Return a UID truncated to the last n characters.
        String uid = getInstanceUID();
        // Keeps the fastest-changing low-order digits; two calls in the same millisecond return
        // the same value.
        if (uid.length() > length)
            uid = uid.substring(uid.length() - length);
        else
            // or with leading zeros.
            while (uid.length() < length)
                uid = "0" + uid;
        return (uid);
    }

    // Convert a Calendar to a DICOM datatime string
    public static String Calendar2DicomDateTimeString(Calendar calendar) {

        // The time part always contains ".", so the split always drops ".000000" and leaves 14
        // digits, YYYYMMDDHHMMSS.
        String dtString = Calendar2DicomDateString(calendar).concat(Calendar2DicomTimeString(calendar));

        if (dtString.contains(".")) {
            String[] dtStrings = dtString.split("\\.");
            return (dtStrings[0]);
        }
        return (dtString);
    }

    // Get the number of days between two Calendar instances.
    public static long getDaysBetween(Calendar startDate, Calendar endDate) {

        long daysBetween = 0;
        // startDate is advanced in place and is changed for the caller. A partial day counts as a
        // whole one (one hour apart gives 1), and a start not before the end gives 0.
        while (startDate.before(endDate)) {
        	startDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
       }

        return (daysBetween);
    }

    // Get the difference in seconds of two Calendar instances.
    public static double getDiffInSeconds(Calendar startTime, Calendar stopTime) {
        long millis = (stopTime.getTimeInMillis() - startTime.getTimeInMillis());
        return(millis/1000.0);    	
    }
}
