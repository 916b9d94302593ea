/*
 * Flattens several adapters into one list by putting a title row before each section's rows. Each
 * lookup walks the sections in order, subtracting one title plus that section's rows from the
 * position until it lands inside a section. View types are numbered so that title rows share type
 * 0 and each section's types follow the types of the sections before it, which lets the list
 * recycle rows of one kind only. Sections must be added before the adapter is handed to a list,
 * because nothing here signals a change in the data.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

/**
 * One list of sections: each section is a title row, which can't be clicked, followed by the rows
 * of its adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;

    private final Context context;
    private final List<String> headers = new ArrayList<>();
    private final List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int count = 0;
        // Each section adds one title row plus its own rows, so two sections of 2 and 3 rows make
        // 7.
        for (Adapter adapter : sections) count += 1 + adapter.getCount();
        return count;
    }

    /** The title for a title row, else the section's item. */
    @Override
    public Object getItem(int position) {
        // With sections A (2 rows) and B (3 rows), position 5 is not A's title and is past A's 2
        // rows, so it becomes 5 - 3 = 2. That is not B's title and is within B's 3 rows, so the
        // result is B's item 1.
        for (int i = 0; i < sections.size(); i++) {
            if (position == 0) return headers.get(i);
            if (position <= sections.get(i).getCount()) return sections.get(i).getItem(position - 1);
            position -= 1 + sections.get(i).getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The 1 reserves type 0 for the title rows; the rest is the sum of the sections' own type
        // counts.
        int count = 1;
        for (Adapter adapter : sections) count += adapter.getViewTypeCount();
        return count;
    }

    /** Title rows are type 0; each section's own types follow those of the sections before it. */
    @Override
    public int getItemViewType(int position) {
        // With A having 1 type and B having 2, A's rows get type 1 and B's rows get 2 or 3,
        // because the offset grows by A's count once A is passed.
        int typeOffset = 1;
        for (Adapter adapter : sections) {
            if (position == 0) return TYPE_HEADER;
            if (position <= adapter.getCount()) return typeOffset + adapter.getItemViewType(position - 1);
            position -= 1 + adapter.getCount();
            typeOffset += adapter.getViewTypeCount();
        }
        // A position past the last section gets -1, which matches neither title rows nor any
        // section type.
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which is how title rows
        // become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 0 rows, the titles, are disabled.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            if (position == 0) {
                // A convertView handed in for a title position was built from the same title
                // layout, since titles are the only type 0 rows, so reusing it is enough and only
                // its text has to be set.
                View header = convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.fptr_option_item_header, parent, false);
                ((TextView) header.findViewById(R.id.header)).setText(headers.get(i));
                return header;
            }
            // A section row is built by its own adapter with the position local to that section;
            // the convertView it receives has that section's offset type, so it came from that
            // same adapter.
            if (position <= adapter.getCount()) return adapter.getView(position - 1, convertView, parent);
            position -= 1 + adapter.getCount();
        }
        return null;
    }
}
