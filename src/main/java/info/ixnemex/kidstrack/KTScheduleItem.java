/*
 * Models one weekly schedule slot as a weekday (0 for Sunday to 6 for Saturday), a start and end
 * clock time that may cross midnight, and an interval value, and answers whether a moment falls
 * inside any slot. isOnSchedule turns a seconds timestamp into seconds since local Sunday
 * midnight, lets findCurrentOrNextMatch pick the first slot that has not yet ended, then checks
 * that this slot really contains the time. That pick relies on the list being in start order,
 * which reorder sets up and saveList applies before writing. Lists persist as one JSON string
 * serialized into the private file schedule.txt, and loadList reads that same form back.
 */
package info.ixnemex.kidstrack;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTScheduleItem {
    public static final int INTERVAL_OFF = 999999;
    long mId;
    int mDayOfWeek, mFromHH, mFromMM, mToHH, mToMM, mInterval;

    public KTScheduleItem(long id, int dayOfWeek, int fromHH, int fromMM, int toHH, int toMM, int interval) {
        this.mId = id;
        this.mDayOfWeek = dayOfWeek;
        this.mFromHH = fromHH;
        this.mFromMM = fromMM;
        this.mToHH = toHH;
        this.mToMM = toMM;
        this.mInterval = interval;
    }

    public String getFromTime(Context context) {
        return String.format("%02d:%02d", this.mFromHH, this.mFromMM);
    }

    public String getToTime(Context context) {
        return String.format("%02d:%02d", this.mToHH, this.mToMM);
    }

    public String getDayOfWeek(Context context) {
        return getDayOfWeek(context, this.mDayOfWeek);
    }

    /**
     * Linear scan by id; returns -1 when no item has it.
     */
    public static int getIndexById(List<KTScheduleItem> listSchedules, long id) {
        for (int i = 0; i < listSchedules.size(); i++) {
            if (listSchedules.get(i).mId == id) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isOnSchedule(List<KTScheduleItem> listSchedules, long ts) {

        if (listSchedules == null || listSchedules.isEmpty()) {
            return false;
        }

        // verify that the given time intersects one of our schedules
        long timeOfWeek = timestampToTimeOfWeek(ts);

        // find current or next match
        int i = findCurrentOrNextMatch(listSchedules, timeOfWeek);
        // Every slot has already ended by this time of the week, so none can contain it.
        if (i == -1) {
            return false;
        }

        KTScheduleItem schedule = listSchedules.get(i);
        // The chosen slot may only start later, in which case the time lies in a gap between
        // slots.
        if (!/*still*/schedule.isTimeOfWeekMatching(timeOfWeek)) {
            return false;
        }

        return true;
    }

    /**
     * Takes ts in seconds since the epoch, adds the default zone's offset at the current moment
     * (not at ts) plus four days, then reduces modulo one week; for example ts 0 in UTC gives
     * 345600, Thursday 00:00.
     */
    public static long timestampToTimeOfWeek(long ts) {
        GregorianCalendar cal = new GregorianCalendar();
        long dstOffsetSec = cal.getTimeZone().getOffset(cal.getTimeInMillis())/1000; // milliseconds -> seconds
        long tsWeek = 4*24*60*60; // 1970-01-01 was a Thursday, i.e. day 4 of a week starting on Sunday
        long timeOfWeek = (ts + dstOffsetSec + tsWeek) % (7*24*60*60);
        return timeOfWeek;
    }

    /**
     * Seconds from Sunday 00:00 to the start; Monday 07:30 gives (1440 + 450) * 60 = 113400.
     */
    public long getBeginTimeOfWeek() {
        return (mDayOfWeek*24*60 + mFromHH*60 + mFromMM)*60;
    }

    public long getEndTimeOfWeek() {
        long tBegin = getBeginTimeOfWeek();
        long tEnd = (mDayOfWeek*24*60 + mToHH*60 + mToMM)*60;
        // An end clock time before the start means the slot runs into the next day: Monday 22:00
        // to 02:00 begins at 165600 and ends at 93600 + 86400 = 180000, and for a Saturday slot
        // the end can pass the week length of 604800.
        if (tEnd < tBegin) {
            tEnd += 24*60*60; // next day
        }
        return tEnd;
    }

    /**
     * The range is half-open, so a slot with equal start and end never matches.
     */
    public boolean isTimeOfWeekMatching(long timeOfWeek) {
        long tBegin = getBeginTimeOfWeek();
        long tEnd = getEndTimeOfWeek();
        if (tBegin <= timeOfWeek && timeOfWeek < tEnd) {
            return true;
        }
        return false;
    }

    /**
     * Since begin never exceeds end, the test holds for the first slot whose end lies after the
     * time, or one that starts and ends exactly at it; in start order that is the slot in progress
     * or the next one.
     */
    public static int findCurrentOrNextMatch(List<KTScheduleItem> listSchedules, long timeOfWeek) {
        timeOfWeek %= 7*24*60*60;
        for (int i = 0; i < listSchedules.size(); i++) {
            KTScheduleItem schedule = listSchedules.get(i);
            long tBegin = schedule.getBeginTimeOfWeek();
            long tEnd = schedule.getEndTimeOfWeek();
            if (timeOfWeek <= tBegin || timeOfWeek < tEnd) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any value outside 0 to 6 yields an empty string.
     */
    static public String getDayOfWeek(Context context, int dayOfWeek) {
        switch (dayOfWeek) {
            default: return "";
            case 0: return context.getString(R.string.sunday);
            case 1: return context.getString(R.string.monday);
            case 2: return context.getString(R.string.tuesday);
            case 3: return context.getString(R.string.wednesday);
            case 4: return context.getString(R.string.thursday);
            case 5: return context.getString(R.string.friday);
            case 6: return context.getString(R.string.saturday);
        }
    }

    /**
     * Compares this slot with the first n entries of list, skipping the one whose id equals id, in
     * minutes from Sunday 00:00 with overnight ends moved a day forward. Ranges are half-open, so
     * touching slots do not conflict: Monday 08:00 to 10:00 (1920, 2040) conflicts with 09:00 to
     * 11:00 (1980, 2100) but not with 10:00 to 11:00 (2040, 2100).
     */
    public List<KTScheduleItem> findConflicts(List<KTScheduleItem> list, long id, int n) {

        List<KTScheduleItem> ret = new ArrayList<>();

        if (list == null) {
            return ret;
        }

        int t0 = mDayOfWeek * 24*60 + mFromHH*60 + mFromMM;
        int t1 = mDayOfWeek * 24*60 + mToHH*60 + mToMM;
        if (t0 > t1) {
            t1 += 24 * 60;
        }

        for (int i = 0; i < list.size() && i < n; i++) {
            KTScheduleItem item = list.get(i);
            if (item.mId == id) {
                // ignore self
                continue;
            }
            int t0_ = item.mDayOfWeek * 24*60 + item.mFromHH*60 + item.mFromMM;
            int t1_ = item.mDayOfWeek * 24*60 + item.mToHH*60 + item.mToMM;
            if (t0_ > t1_) {
                t1_ += 24 * 60;
            }

            if (t0_ == t1_ && t0 == t1 && t0_ == t0) {
                // [t0_, t1_] is a point, [t0, t1] is a point, they are in the same point
                ret.add(item);
                continue;
            }

            // A point exactly at the other range's start or end is not a conflict, because both
            // comparisons are strict.
            if (t0_ == t1_ && t0 < t0_ && t0_ < t1) {
                // [t0_, t1_] is a point, it's inside [t0, t1] interval
                ret.add(item);
                continue;
            }

            if (t0 == t1 && t0_ < t0 && t0 < t1_) {
                // [t0, t1] is a point, it's inside [t0_, t1_] interval
                ret.add(item);
                continue;
            }

            // From here both are real ranges; a point paired with a range that failed the strict
            // tests above is not reported.
            if (t0_ != t1_ && t0 != t1) {

                if ((t0_ <= t0 && t0 < t1_) || (t0_ < t1 && t1 < t1_)) {
                    // start or end of [t0, t1) lies inside [t0_, t1_)
                    ret.add(item);
                    continue;
                }

                if ((t0 <= t0_ && t0_ < t1) || (t0 < t1_ && t1_ < t1)) {
                    // start or end of [t0_, t1_) lies inside [t0, t1)
                    ret.add(item);
                    continue;
                }
            }
        }

        return ret;
    }

    /**
     * Sorts the caller's list in place before writing, so both the list and the file keep start
     * order; any failure is only logged and the caller is not told.
     */
    public static void saveList(Context context, List<KTScheduleItem> listSchedules) {

        Log.d("KT03MainActivity", "save schedule");

        reorder(listSchedules);

        FileOutputStream fos = null;
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < listSchedules.size(); i++) {
                KTScheduleItem schedule = listSchedules.get(i);
                JSONObject o = new JSONObject();
                o.put("id", schedule.mId);
                o.put("interval", schedule.mInterval);
                o.put("dow", schedule.mDayOfWeek);
                o.put("fromHH", schedule.mFromHH);
                o.put("fromMM", schedule.mFromMM);
                o.put("toHH", schedule.mToHH);
                o.put("toMM", schedule.mToMM);
                arr.put(o);
            }

            fos = context.openFileOutput("schedule.txt", Context.MODE_PRIVATE);
            // The JSON text is written as a serialized String object rather than plain text, so
            // loadList must read it back through an ObjectInputStream.
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(arr.toString());
            os.close();
            fos.close();
        } catch (Exception e) {
            Log.d("KT03MainActivity", "cannot save object:" + e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns an empty list when the file is missing or unreadable; an entry without an id throws
     * and stops parsing, but entries read before it are kept, and other missing fields default to
     * 0.
     */
    public static List<KTScheduleItem> loadList(Context context, boolean reload) {

        Log.d("KT03MainActivity", "load schedule");

        List<KTScheduleItem> listSchedules = new ArrayList<>();

        FileInputStream fis = null;
        try {
            fis = context.openFileInput("schedule.txt");
            ObjectInputStream is = new ObjectInputStream(fis);
            String json = (String) is.readObject();
            is.close();
            fis.close();

            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                KTScheduleItem item = new KTScheduleItem(0, 0, 0, 0, 0, 0, 0);
                item.mId = o.getLong("id");
                item.mInterval = o.optInt("interval");
                item.mDayOfWeek = o.optInt("dow");
                item.mFromHH = o.optInt("fromHH");
                item.mFromMM = o.optInt("fromMM");
                item.mToHH = o.optInt("toHH");
                item.mToMM = o.optInt("toMM");
                listSchedules.add(item);
            }
        } catch (Exception e) {
            Log.d("KT03MainActivity", "cannot load object:" + e);
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
            }
        }

        return listSchedules;
    }

    /**
     * Orders by start minute of the week only; Collections.sort is stable, so slots with equal
     * starts keep their prior order.
     */
    public static void reorder(List<KTScheduleItem> listSchedules) {
        Collections.sort(listSchedules, new Comparator<KTScheduleItem>() {
            public int compare(KTScheduleItem a, KTScheduleItem b) {
                int t0 = a.mDayOfWeek * 24 * 60 + a.mFromHH * 60 + a.mFromMM;
                int t1 = b.mDayOfWeek * 24 * 60 + b.mFromHH * 60 + b.mFromMM;
                return t0 - t1;
            }
        });
    }

    public String getNextDayText(Context context) {

        // An end equal to or after the start stays on the same day, so no day name is shown.
        if (this.mFromHH*60+this.mFromMM <= this.mToHH*60+this.mToMM) {
            return "";
        }

        // Saturday (6) wraps to Sunday (0).
        int nextDow = (this.mDayOfWeek + 1) % 7;
        return getDayOfWeek(context, nextDow);
    }

    /**
     * Monday to Friday, 07:30 to 20:30, ids 100 to 104, interval 0.
     */
    static public List<KTScheduleItem> createDefaultList() {
        List<KTScheduleItem> listSchedules = new ArrayList<>();
        listSchedules.add(new KTScheduleItem(100, 1/*monday*/, 7, 30, 20, 30, 0));
        listSchedules.add(new KTScheduleItem(101, 2/*tuesday*/, 7, 30, 20, 30, 0));
        listSchedules.add(new KTScheduleItem(102, 3/*wednesday*/, 7, 30, 20, 30, 0));
        listSchedules.add(new KTScheduleItem(103, 4/*thursday*/, 7, 30, 20, 30, 0));
        listSchedules.add(new KTScheduleItem(104, 5/*friday*/, 7, 30, 20, 30, 0));

        return listSchedules;
    }

    /**
     * Writes one slot to the debug log; the interval is not included.
     */
    public void Dump() {
        Log.d("KT03MainActivity", "KTScheduledItem: ID=" + mId + ", DOW=" + mDayOfWeek +
                ", " + mFromHH + ":" + mFromMM + "->" + mToHH + ":" + mToMM);
    }

    public static void DumpList(List<KTScheduleItem> listSchedules) {
        Log.d("KT03MainActivity", "KTScheduledItem: Dump size=" + listSchedules.size());
        for (int i = 0; i < listSchedules.size(); i++) {
            listSchedules.get(i).Dump();
        }
        Log.d("KT03MainActivity", "KTScheduledItem: Dump end");
    }
}
