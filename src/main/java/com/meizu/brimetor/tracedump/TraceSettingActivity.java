/*
 * Lets the user pick trace categories from a checkbox list and saves the choice when the screen
 * pauses. onCreate loads the category descriptions, tags and count from SystraceCategories. It
 * builds one TagItem per category, checked according to the saved bit mask, and hands the array to
 * TagAdapter. A click flips the item's flag in that shared array and the visible checkbox. onPause
 * turns the flags back into a bit mask and a space-separated tag string and, when at least one is
 * checked, saves both together with a rebuilt atrace start command.
 */
package com.meizu.brimetor.tracedump;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;

import java.util.ArrayList;

public class TraceSettingActivity extends SystemUiActivity implements AdapterView.OnItemClickListener {
    private int tagCount = 0;
    private ListView listView;
    /**
     * Index i of tagItems, tagLabels and tagNames refers to the same category, and i is also its
     * bit in the saved mask.
     */
    private TagItem[] tagItems;
    private ArrayList<String> tagLabels;
    private ArrayList<String> tagNames;

    /**
     * checked is the only selection state; the row's checkbox just mirrors it.
     */
    public class TagItem{
        String label;
        boolean checked = false;
    }

    /**
     * For example, a mask of 5 (binary 101) checks positions 0 and 2. The mask is a long, so
     * positions 0 to 63 map to distinct bits.
     */
    private void initTagItems(){
        tagItems = new TagItem[tagCount];

        // The saved mask is read on each pass. With no saved mask, it falls back to the
        // default-tag mask from SystraceCategories.
        for(int i = 0; i < tagCount; i++){
            tagItems[i] = new TagItem();
            tagItems[i].label = tagLabels.get(i);

            // saved selection is a bit mask over the tag positions
            if ((TraceDumpPrefs.getSystraceTagIndex(this) & (1L << i)) != 0)
                tagItems[i].checked = true;
        }
    }

    public void initActionBar() {
        final a_2 actionBar = w();
        actionBar.p(true);
        actionBar.q(true);
        actionBar.s(R.string.trace_setting_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_setting);

        initActionBar();

        // The lists come straight from SystraceCategories, so they are the same objects its
        // getters return.
        if (tagLabels == null || tagNames == null || tagCount == 0) {
            tagLabels = SystraceCategories.getCategoryDescriptions();
            tagNames = SystraceCategories.getCategoryTags();
            tagCount = SystraceCategories.getCategoryCount();
        }
        // Returning here leaves tagItems null. onPause then loops zero times and saves nothing.
        if (tagCount <= 0) {
            Log.e("TraceDump", "get systrace tag fail");
            return;
        }

        listView = (ListView) findViewById(R.id.listview);
        initTagItems();

        TagAdapter tagAdapter = new TagAdapter(this, tagItems);
        listView.setOnItemClickListener(this);
        listView.setAdapter(tagAdapter);
    }

    public final class ViewHolder {
        public CheckBox checkBox;
        public TextView tagText;
    }

    /**
     * Holds the same array as the activity, so a toggle in onItemClick shows up on the next
     * getView.
     */
    public class TagAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        TagItem[] items;

        public TagAdapter(Context context, TagItem[] items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the view tag, so the view lookups happen only
            // when a row is first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.systrace_tag_item, parent, false);
                holder.checkBox = (CheckBox) view.findViewById(R.id.systrace_check);
                holder.tagText = (TextView) view.findViewById(R.id.systrace_tag);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            holder.tagText.setText(items[position].label);
            holder.checkBox.setChecked(items[position].checked);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Updates the clicked row directly instead of notifying the adapter.
        tagItems[position].checked = !tagItems[position].checked;

        ((CheckBox) view.findViewById(R.id.systrace_check)).setChecked(tagItems[position].checked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Example: items 0 and 2 checked, with tags gfx and view, give mask 5 and the string " gfx
        // view ", which is saved trimmed.
        long tagFlag = 0;
        String selectedTags = " ";
        for (int i = 0; i < tagCount; i++) {
            if (tagItems[i].checked) {
                selectedTags += tagNames.get(i) + " ";
                tagFlag |= (1L << i);
            }
        }
        // With nothing checked, nothing is written, so the previous selection and command stay.
        if (tagFlag != 0) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("systrace_tag_index", tagFlag);
            // The command keeps the saved trace buffer size and uses the same format that
            // TraceDumpFragment builds.
            String buffer = TraceDumpPrefs.getTraceBuffer(this);
            editor.putString("command_atrace_start", "atrace --async_start -b " + buffer + " " + selectedTags.trim());
            editor.putString("systrace_tag", selectedTags.trim());
            editor.apply();
        }
    }
}
