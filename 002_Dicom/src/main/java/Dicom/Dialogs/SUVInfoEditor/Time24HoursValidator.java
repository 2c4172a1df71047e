package Dicom.Dialogs.SUVInfoEditor;

import java.util.regex.Pattern;

/**
 * Accepts a time of day written exactly as HH:mm:ss on the 24-hour clock, e.g. 07:05:00 or 23:59:59.
 */
public class Time24HoursValidator {

    private static final Pattern TIME24HOURS = Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$");

    public boolean validate(String time) {
        return (time != null) && TIME24HOURS.matcher(time.trim()).matches();
    }
}
