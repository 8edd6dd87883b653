/*
 * Mirrors the ExpandableListActivity calls on the list, its adapter and its selection, on top of
 * the activity calls it extends.
 */
package com.norvanor.adapters;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The expandable list calls of an IASExpandableListActivity on its host.
 */
public interface ExpandableListActivityProxyAdapter extends ActivityProxyAdapter {

    ExpandableListAdapter proxyGetExpandableListAdapter();
    ExpandableListView proxyGetExpandableListView();
    /**
     * getSelectedPosition gives a packed position, which ExpandableListView.getPackedPositionGroup
     * and getPackedPositionChild take apart.
     */
    long proxyGetSelectedId();
    long proxyGetSelectedPosition();
    void proxySetListAdapter(ExpandableListAdapter adapter);
    boolean proxySetSelectedChild(int groupPosition, int childPosition, boolean shouldExpandGroup);
    void proxySetSelectedGroup(int groupPosition);
}
