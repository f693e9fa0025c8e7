/*
 * Creates a vertical layout whose last child is a ListView fed by an ArrayAdapter using
 * simple_list_item_1, so each item shows its toString(). Subclasses call show to replace the items
 * and addButton to put buttons above the list. Both rely on onCreateView having set root and
 * adapter first.
 */
package finarea.MobileVoip.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collection;

import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * A screen that lists texts, with room for buttons above the list.
 */
public class ListScreenFragment extends BaseFragment {

    protected LinearLayout root;
    protected ArrayAdapter<Object> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        root.addView(list);
        return root;
    }

    protected void show(Collection<?> items) {
        // The items are cleared first, so show replaces rather than appends; null leaves the list
        // empty.
        adapter.clear();
        if (items != null) {
            adapter.addAll(items);
        }
    }

    protected void addButton(int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        // Index childCount - 1 inserts just before the list, which stays the last child. With only
        // the list the index is 0; after one button it is 1, so buttons appear in the order they
        // were added.
        root.addView(button, root.getChildCount() - 1);
    }
}
