package app.emoticon;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

import com.melreno.astrachat.R;

import unnamed.DateUtils;

// Time stamps of messages and chats as the user reads them
public class MessageTimeFormat {

    // time of day in the user's 12/24-hour format
    public static String formatTime(long millis, Context context) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    // time of day for today, "yesterday", else the date
    public static String formatRelativeDate(long millis, long now, Context context) {
        int days = DateUtils.compare(millis, now);
        if (days == 0) {
            return formatTime(millis, context);
        }
        if (days == -1) {
            return context.getString(R.string.label_yesterday);
        }
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }
}
