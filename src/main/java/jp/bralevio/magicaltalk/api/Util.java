/*
 * Static helpers for the API layer. They build a query string from a map, join URL path segments,
 * and render how long ago a time was as a short count with a unit suffix. They also obtain a push
 * registration id and cache it in shared preferences. getDeviceId answers at once when a cached id
 * exists; otherwise it registers on a background thread, stores the result, and then calls the
 * listener from onPostExecute on the main thread.
 */
package jp.bralevio.magicaltalk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;

import jp.bralevio.magicaltalk.activity.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class Util {
    private static final String TAG = "Util";

    /**
     * Only String-valued entries are written; other values are skipped silently. The result always
     * starts with "?", and each written pair ends with "&". Keys and values are appended without
     * URL encoding. For example, {a:"1", n:2} gives "?a=1&", and an empty map gives "?".
     */
    public static final String encParams(Map<String, Object> params) {
        StringBuilder paramBuilder = new StringBuilder("?");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                paramBuilder.append(entry.getKey())
                        .append("=")
                        .append(entry.getValue())
                        .append("&");
            }
        }

        return paramBuilder.toString();
    }

    /**
     * Joins segments with exactly one "/" between them after removing one leading slash from each.
     */
    public static final String joinPath(String... params) {
        StringBuilder builder = new StringBuilder();
        for (String path : params) {
            // Only one leading slash is removed, so "//x" still adds "/x". A null segment throws
            // here.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // No separator is added at the start or after a trailing slash, so joinPath("e/",
            // "/users") and joinPath("e", "users") both give "e/users".
            if (builder.length() == 0 || builder.toString().endsWith("/")) {
                builder.append(path);
            } else {
                builder.append("/").append(path);
            }
        }

        return builder.toString();
    }

    public static final String toRelativeTime(DateTime dateTime) {
        DateTime now = new DateTime();
        // The period runs from the given time to now, so a time in the future gives negative
        // fields.
        Period period = new Period(dateTime, now);

        int year = period.getYears();
        int month = period.getMonths();
        int week = period.getWeeks();
        int day = period.getDays();
        int hour = period.getHours();
        int min = period.getMinutes();
        int sec = period.getSeconds();

        PeriodFormatterBuilder formatterBuilder = new PeriodFormatterBuilder();
        // Only the largest positive unit is printed; for example, 1 day and 5 hours gives "1d".
        // Months and minutes share the suffix "m".
        if (year > 0) {
            formatterBuilder.appendYears().appendSuffix("y");
        } else if (month > 0) {
            formatterBuilder.appendMonths().appendSuffix("m");
        } else if (week > 0) {
            formatterBuilder.appendWeeks().appendSuffix("w");
        } else if (day > 0) {
            formatterBuilder.appendDays().appendSuffix("d");
        } else if (hour > 0) {
            formatterBuilder.appendHours().appendSuffix("h");
        } else if (min > 0) {
            formatterBuilder.appendMinutes().appendSuffix("m");
        } else if (sec >= 0) {
            formatterBuilder.appendSeconds().appendSuffix("s");
        }

        PeriodFormatter format = formatterBuilder.printZeroNever().toFormatter();
        String ends = format.print(period);

        return ends;
    }

    public static final void getDeviceId(final Context context, final APIRequest.Listener<String> listener) {
        if (context == null || listener == null) return;

        // The id is cached under "registration_id" in a private preferences file named after
        // MainActivity's simple class name.
        final SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", "");
        // An empty string means no id is cached yet; a cached id is returned synchronously on the
        // caller's thread.
        if (!id.isEmpty()) {
            listener.onResponse(id);
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String id = "";

                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    ApplicationInfo appInfo;
                    try {
                        // GET_META_DATA is needed for metaData to be filled in; the sender id is
                        // read from the manifest meta-data key below.
                        appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("Util", e.getMessage(), e);
                        // A missing package or a registration IOException both end with an empty
                        // id.
                        return "";
                    }
                    id = gcm.register(appInfo.metaData.getString("jp.bralevio.magicaltalk.SendId"));

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return id;
            }

            @Override
            protected void onPostExecute(String s) {
                // An empty id is also stored and delivered, and since the check above treats empty
                // as missing, the next call tries to register again.
                prefs.edit().putString("registration_id", s).commit();
                listener.onResponse(s);
            }
        }.execute(null, null, null);
    }
}
