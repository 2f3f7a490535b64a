/*
 * Builds the selectable update frequencies by pairing, index by index, the integers parsed from
 * one resource string array with the labels of a second array. A frequency value maps back to its
 * list position or label through a linear scan that stops at the first equal value.
 */
package info.ixnemex.kidstrack;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KTScheduleInterval {
    int mTimeout;
    String  mLabel;

    public KTScheduleInterval(int timeout, String label) {
        mTimeout = timeout;
        mLabel = label;
    }

    /**
     * Expects the display entries array to hold at least as many items as the values array,
     * because the loop is bounded by the values alone.
     */
    public static ArrayList<KTScheduleInterval> loadFromResources(Context context) {
        ArrayList<KTScheduleInterval> res = new ArrayList<>();
        int[] updateFreqValues = Utils.stringsToInts(context.getResources().getStringArray(R.array.update_freq_values));
        String[] updateFreqEntries = context.getResources().getStringArray(R.array.update_freq_display_entries);
        for (int i = 0; i < updateFreqValues.length; i++) {
            res.add(new KTScheduleInterval(updateFreqValues[i], updateFreqEntries[i]));
        }
        return res;
    }

    public static int getIdByInterval(int interval, List<KTScheduleInterval> scheduleIntervals) {
        for (int i = 0; i < scheduleIntervals.size(); i++) {
            if (scheduleIntervals.get(i).mTimeout == interval) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null, not an empty string, when no entry has this timeout.
     */
    public static String getLabelByInterval(int interval, List<KTScheduleInterval> scheduleIntervals) {
        int i = getIdByInterval(interval, scheduleIntervals);
        if (i >= 0) {
            return scheduleIntervals.get(i).mLabel;
        }
        return null;
    }
}
