/*
 * List activity showing two rows, a and b, with getActivity() as the adapter's context. A click
 * logs the clicked row's item, so clicking position 1 logs "list item b".
 */
package com.norvanor.sample;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvanor.IASListActivity;

public class SampleListActivity extends IASListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Events.add("list item " + getListAdapter().getItem(position));
    }
}
