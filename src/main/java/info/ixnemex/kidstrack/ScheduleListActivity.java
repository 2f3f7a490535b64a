/*
 * Shows the saved schedule items in a list and lets the user open one for editing, add a new one,
 * delete one, or replace them all with defaults. The list is loaded in onCreate and loaded again
 * in onResume, and populateView builds a fresh adapter over the current mScheduleItems each time
 * the data changes. Reset and delete both save the list with KTScheduleItem.saveList and then call
 * TrackerService.reconfigure. Each row is drawn red when findConflicts reports a conflict for it.
 */
package info.ixnemex.kidstrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListActivity extends AppCompatActivity {
    public static final String TAG = "ScheduleListActivity";

    /**
     * The adapter and the row and click handlers all read this list by index, so after it is
     * replaced populateView must run again to wrap the new list.
     */
    List<KTScheduleItem> mScheduleItems = new ArrayList<>();
    /**
     * Interval definitions are loaded once in onCreate and are used only to turn each item's
     * mInterval into a display label.
     */
    public List<KTScheduleInterval> mIntervals = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_list);

        // Intervals must be loaded before populateView, since getView uses them for every row.
        mIntervals = KTScheduleInterval.loadFromResources(this);

        mScheduleItems = KTScheduleItem.loadList(this, true);

        populateView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here lets the list show changes saved by ScheduleItemForm once the user
        // returns from it.
        mScheduleItems = KTScheduleItem.loadList(this, true);

        populateView();
    }


    private void populateView() {
        // ArrayAdapter holds the list it was given when it was built, so a new adapter is created
        // rather than the old one reused after mScheduleItems changes.
        MyListAdapter adapter = new MyListAdapter();

        ListView list = (ListView) findViewById(R.id.scheduleListView);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click position is used directly as an index into mScheduleItems, because the
                // adapter was built over that same list.
                Log.d(TAG,"clicked:" + mScheduleItems.get(position).mId);

                Intent intent = new Intent(ScheduleListActivity.this, ScheduleItemForm.class);
                intent.putExtra("id", mScheduleItems.get(position).mId);
                startActivity(intent);
            }
        });

    }


    public void resetSchedule() {

        // setCancelable(false) means the dialog can only be closed through the yes or no button.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.resetScheduleConfirm)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {

                        // The new default list replaces the old one, so the adapter has to be
                        // rebuilt before the rows can show it.
                        mScheduleItems = KTScheduleItem.createDefaultList();

                        populateView();

                        KTScheduleItem.saveList(ScheduleListActivity.this, mScheduleItems);

                        // The reconfigure call comes after the save, as it does on the delete
                        // path.
                        TrackerService.reconfigure();
                    }
                })
            .setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        di.cancel();
                    }
                });

        AlertDialog alert = dialogBuilder.create();
        alert.show();

    }

    private void btnAddScheduleItemClicked() {

        Log.d(TAG, "btnAddScheduleItemClicked");

        Intent intent = new Intent(this, ScheduleItemForm.class);
        // The form receives -1 here instead of the id of an existing item.
        intent.putExtra("id", -1);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_schedule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is passed on to the superclass without looking up any id.
        if (item == null)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_schedule_add:
                btnAddScheduleItemClicked();
                return true;

            case R.id.action_schedule_reset:
                resetSchedule();

                return true;

        }

        // Menu ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);

    }


    private class MyListAdapter extends ArrayAdapter<KTScheduleItem> {
        public MyListAdapter() {
            super(ScheduleListActivity.this, R.layout.layout_schedule_list_item, mScheduleItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Make sure we have a view to work with (may have been given null)
            View itemView = convertView;
            if (itemView == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                itemView = getLayoutInflater().inflate(R.layout.layout_schedule_list_item, parent, false);
            }

            // Find the schedule item to work with.
            KTScheduleItem currentItem = mScheduleItems.get(position);

            TextView t1 = (TextView)itemView.findViewById(R.id.scheduleItemTextView1);
            t1.setText(currentItem.getDayOfWeek(ScheduleListActivity.this));

            TextView t2 = (TextView)itemView.findViewById(R.id.scheduleItemTextView2);
            t2.setText(currentItem.getFromTime(ScheduleListActivity.this) + " - " +
                        currentItem.getToTime(ScheduleListActivity.this) + " " +
                        currentItem.getNextDayText(ScheduleListActivity.this));

            TextView t3 = (TextView)itemView.findViewById(R.id.scheduledItemTextInterval);
            t3.setText(KTScheduleInterval.getLabelByInterval(currentItem.mInterval, mIntervals) );

            TextView t4 = (TextView)itemView.findViewById(R.id.textViewDelete);

            // The row's item id is stored on the delete view, so the handler finds the item by its
            // id and not by the row's position.
            t4.setTag(mScheduleItems.get(position).mId);
            t4.setClickable(true);
            t4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Long id = (Long)view.getTag();
                        Log.d("KT03MainActivity", "Delete clicked, id=" + id);

                        // The list index is found again from the id at click time, because
                        // positions may have changed since this row was bound.
                        int idx = KTScheduleItem.getIndexById(mScheduleItems, id);

                        if (id >= 0) {
                            mScheduleItems.remove(idx);

                            KTScheduleItem.saveList(ScheduleListActivity.this, mScheduleItems);

                            TrackerService.reconfigure();
                        }
                    } catch (Exception ex) {
                    }

                    // The list is rebuilt whether the deletion succeeded or threw an exception.
                    populateView();

                    return;
                }
            });

            // Items that conflict with others are shown in red
            if (currentItem.findConflicts(mScheduleItems, position, position).size() == 0) {
                t1.setTextColor(Color.BLACK);
                t2.setTextColor(Color.BLACK);
                t3.setTextColor(Color.BLACK);
            } else {
                t1.setTextColor(Color.RED);
                t2.setTextColor(Color.RED);
                t3.setTextColor(Color.RED);
            }

            // Return the view.
            return itemView;
        }
    }


}
