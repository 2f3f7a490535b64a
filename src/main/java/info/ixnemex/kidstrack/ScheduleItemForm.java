/*
 * Edits one schedule entry, chosen by the "id" intent extra, where -1 means a new entry that is
 * not yet in the list. The whole list is loaded, the entry is found in it or built fresh, and
 * populate fills two spinners (day of week and interval) and two time buttons from it. Every user
 * change goes through updateItemFromForm, which copies the form into the entry and saves the list
 * only when getError reports no problem, then populate redraws everything. Saving also calls
 * TrackerService.reconfigure so the service picks up the new schedule.
 */
package info.ixnemex.kidstrack;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

public class ScheduleItemForm extends AppCompatActivity {

    /**
     * The entry being edited; after it is first saved it is the same object held in
     * mScheduleItems, so edits change the list in place.
     */
    KTScheduleItem mItem;
    List<KTScheduleItem> mScheduleItems;
    /**
     * -1 until a new entry is first saved, then the entry's own id, which stops it being appended
     * twice.
     */
    long mScheduleItemId;
    public List<Integer> mDaysOfWeek = new ArrayList<Integer>();
    public List<KTScheduleInterval> mIntervals = new ArrayList<KTScheduleInterval>();
    Spinner mSpinnerDOW;
    Spinner mSpinnerIntervals;
    DOWListAdapter mAdapterDOW;
    IntervalListAdapter mAdapterIntervals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_item_form);

        // onCreate and onResume both load and populate, so the form is filled twice on a normal
        // start.
        mScheduleItemId = getIntent().getLongExtra("id", -1);
        Log.d(MainActivity.TAG, "itme="+mScheduleItemId);
        // Loaded once; the interval spinner's positions index this list directly.
        mIntervals = KTScheduleInterval.loadFromResources(this);
        loadScheduledItems();
        populate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadScheduledItems();
        populate();
    }

    void loadScheduledItems() {
        // Reloads the list each time; if the lookup below throws, the catch leaves mItem as it
        // was, so an unsaved new entry survives a pause and resume.
        mScheduleItems = KTScheduleItem.loadList(this, true);
        try {
            mItem = mScheduleItems.get(KTScheduleItem.getIndexById(mScheduleItems, mScheduleItemId));
        } catch(Exception e) {}

        if (mItem == null) {
            // Only the first load with no match builds a fresh entry, from the current time and
            // fixed defaults (08:00 to 18:00).
            mItem = new KTScheduleItem(System.currentTimeMillis(), -1, 8, 0, 18, 0, 0);
        }
    }

    void populate() {
        // Position 0 holds -1 as a "no day" placeholder and positions 1 to 7 hold days 0 to 6, so
        // position = day + 1; e.g. day 2 sits at position 3.
        mDaysOfWeek.clear();
        mDaysOfWeek.add(-1);
        for (int i=0; i<7; ++i) mDaysOfWeek.add(i);

        //set up DOW spinner
        mSpinnerDOW = (Spinner) findViewById(R.id.spinnerDOW);
        mAdapterDOW = new DOWListAdapter();
        mSpinnerDOW.setAdapter(mAdapterDOW);
        mSpinnerDOW.setSelection(mItem.mDayOfWeek+1);
        mSpinnerDOW.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each populate makes a new listener; the first callback, caused by setting the
            // adapter and selection, is skipped so populate does not call itself forever.
            boolean firstTime = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!firstTime) {
                    updateItemFromForm();
                    populate();
                }
                firstTime = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSpinnerIntervals = (Spinner) findViewById(R.id.spinnerInterval);
        mAdapterIntervals = new IntervalListAdapter(mIntervals);

        mSpinnerIntervals.setAdapter(mAdapterIntervals);
        // getIdByInterval maps the stored interval value back to a position in mIntervals.
        mSpinnerIntervals.setSelection(KTScheduleInterval.getIdByInterval(mItem.mInterval, mIntervals));
        mSpinnerIntervals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean firstTime = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!firstTime) {
                    updateItemFromForm();
                    populate();
                }
                firstTime = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Button) findViewById(R.id.buttonFrom)).setText(String.format("%02d:%02d", mItem.mFromHH, mItem.mFromMM));
        ((Button) findViewById(R.id.buttonTo)).setText(String.format("%02d:%02d", mItem.mToHH, mItem.mToMM));
        ((TextView) findViewById(R.id.textViewNextDay)).setText(mItem.getNextDayText(this));
        ((TextView) findViewById(R.id.textViewErrorMessage)).setText(getError());
    }

    private String getError() {
        // A day below 0 is the placeholder, so an entry with no day is never saved.
        if (mItem.mDayOfWeek < 0) {
            return getString(R.string.please_select_dow_msg);
        } else {
            // An empty result means the entry is valid; updateItemFromForm saves only in that
            // case.
            List<KTScheduleItem> conflicts = mItem.findConflicts(mScheduleItems, mScheduleItemId, mScheduleItems.size());
            switch(conflicts.size()) {
                case 0:
                    return "";
                case 1:
                    return getString(R.string.conflict);
                default:
                    return String.format("%s (%d)", getString(R.string.conflicts), conflicts.size());
            }
        }
    }

    void updateItemFromForm() {
        try {
            // Undoes the +1 offset of the day spinner, so the placeholder gives -1.
            mItem.mDayOfWeek = mSpinnerDOW.getSelectedItemPosition()-1;
            // The spinner position indexes mIntervals, and the entry stores that interval's
            // mTimeout.
            mItem.mInterval = mIntervals.get(mSpinnerIntervals.getSelectedItemPosition()).mTimeout;

            // on the last day of the week, if To is earlier than From, set To to 00:00 (end of day)
            if (mItem.mDayOfWeek == 6 && mItem.mFromHH * 60 + mItem.mFromMM > mItem.mToHH * 60 + mItem.mToMM) {
                mItem.mToHH = 0;
                mItem.mToMM = 0;
            }

            if (TextUtils.isEmpty(getError())) {
                // A new entry is appended once and its id kept, so later saves update it in place.
                if (mScheduleItemId == -1) {
                    mScheduleItems.add(mItem);
                    mScheduleItemId = mItem.mId;
                }
                KTScheduleItem.saveList(this, mScheduleItems);
                TrackerService.reconfigure();
            }
        } catch (Exception e) {
            Log.d(MainActivity.TAG, "cannot save schedule: " + e);
        }

        // isOnSchedule is given the current time in seconds, not milliseconds.
        Log.d(MainActivity.TAG, "defailt list, isOnSchedule="+KTScheduleItem.isOnSchedule(mScheduleItems, System.currentTimeMillis()/1000));
    }

    public void btnFromClicked(View view) {
        TimePickerDialog.OnTimeSetListener timeDialogListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view,
            int hourOfDay, int minute) {
                    Log.d(MainActivity.TAG, "onTimeSet hourOfDay="+hourOfDay+", minute="+minute);
                    // The picked time is written into the entry before validation, so it stays on
                    // screen even when a conflict blocks saving.
                    mItem.mFromHH = hourOfDay;
                    mItem.mFromMM = minute;

                    updateItemFromForm();
                    populate();
        }};

        // The final true opens the picker in 24-hour mode, matching the HH:MM shown on the
        // buttons.
        new TimePickerDialog(this, timeDialogListener, mItem.mFromHH, mItem.mFromMM, true).show();
    }

    public void btnToClicked(View view) {
        TimePickerDialog.OnTimeSetListener timeDialogListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view,
            int hourOfDay, int minute) {
                    Log.d(MainActivity.TAG, "onTimeSet hourOfDay="+hourOfDay+", minute="+minute);
                    mItem.mToHH = hourOfDay;
                    mItem.mToMM = minute;

                    updateItemFromForm();
                    populate();
            }};

        new TimePickerDialog(this, timeDialogListener, mItem.mToHH, mItem.mToMM, true).show();
    }

    /**
     * Each view is a new 32-size TextView with convertView ignored; position 0 shows "---" and
     * other positions show day position - 1.
     */
    class DOWListAdapter extends ArrayAdapter<Integer> {
        public DOWListAdapter() {
            super(ScheduleItemForm.this, R.layout.layout_schedule_list_item, mDaysOfWeek);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = new TextView(ScheduleItemForm.this);

            if (position > 0) {
                v.setText(KTScheduleItem.getDayOfWeek(ScheduleItemForm.this, position - 1));
            } else {
                v.setText("---");
            }

            v.setTextSize(32);

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = new TextView(ScheduleItemForm.this);
            if (position > 0) {
                v.setText(KTScheduleItem.getDayOfWeek(ScheduleItemForm.this, position - 1));
            } else {
                v.setText("---");
            }

            v.setTextSize(32);

            return v;
        }
    };

    /**
     * Labels come from mIntervals rather than the list passed in; populate passes that same list,
     * so positions match.
     */
    class IntervalListAdapter extends ArrayAdapter<KTScheduleInterval> {
        public IntervalListAdapter(List<KTScheduleInterval> list) {
            super(ScheduleItemForm.this, R.layout.layout_schedule_list_item, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = new TextView(ScheduleItemForm.this);
            v.setText(mIntervals.get(position).mLabel);
            v.setTextSize(32);

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = new TextView(ScheduleItemForm.this);
            v.setText(mIntervals.get(position).mLabel);
            v.setTextSize(32);

            return v;
        }
    }

}
