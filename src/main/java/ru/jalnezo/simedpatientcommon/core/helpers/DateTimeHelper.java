package ru.jalnezo.simedpatientcommon.core.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

/**
 * A date and time kept as the text the app stores and the server sends, yyyy-MM-dd'T'HH:mm:ss.
 * A new helper holds the current moment.
 */
public class DateTimeHelper {

    private final Calendar calendar = Calendar.getInstance();

    public DateTimeHelper setDateTimeNow() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return this;
    }

    /**
     * Text that does not parse leaves the value unchanged.
     */
    public void Parce(String dateTime) {
        if (StringHelper.IsNullOrWhiteSpace(dateTime))
            return;
        try {
            calendar.setTime(format().parse(dateTime));
        } catch (ParseException e) {
            // keeps the previous value
        }
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    @Override
    public String toString() {
        return format().format(calendar.getTime());
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat(HttpHelper.DATE_FORMAT, Locale.US);
    }
}
