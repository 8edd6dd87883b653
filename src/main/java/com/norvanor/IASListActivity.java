package com.norvanor;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List-activity facade of a target. The list is the one of the ListActivity that hosts this
 * target; list item clicks come back through onListItemClick.
 */
public class IASListActivity extends IASActivity {

    private ListActivity listActivity() {
        return (ListActivity) getActivity();
    }

    public ListAdapter getListAdapter() {
        return listActivity().getListAdapter();
    }

    public ListView getListView() {
        return listActivity().getListView();
    }

    public long getSelectedItemId() {
        return listActivity().getSelectedItemId();
    }

    public int getSelectedItemPosition() {
        return listActivity().getSelectedItemPosition();
    }

    public void setListAdapter(ListAdapter adapter) {
        listActivity().setListAdapter(adapter);
    }

    public void setSelection(int position) {
        listActivity().setSelection(position);
    }

    /**
     * Called when an item of the list is clicked; does nothing unless a subclass overrides it.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
