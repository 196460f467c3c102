package net.zdsoft.keel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the maker's net.zdsoft.keel.util.DateUtils (not served): the members the project calls,
 * in the JVM's time zone.
 */
public class DateUtils {

    public static String currentDate2StringByDay() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static Date string2DateTime(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
    }

    public static Date addHour(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }
}
