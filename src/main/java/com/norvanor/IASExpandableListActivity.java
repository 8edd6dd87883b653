/*
 * Expandable-list activity base: the list adapter, view, selection and selection-setting calls go
 * to an ExpandableListActivityProxyAdapter, while the click, collapse and expand listener methods
 * it implements are no-op defaults for subclasses to override. setActivityProxy must run first; it
 * registers the adapter with IASActivity and keeps a typed reference here, which stays null until
 * then.
 */
package com.norvanor;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.norvanor.adapters.ExpandableListActivityProxyAdapter;

public class IASExpandableListActivity extends IASActivity implements View.OnCreateContextMenuListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    private ExpandableListActivityProxyAdapter proxyActivity;

    public void setActivityProxy(ExpandableListActivityProxyAdapter activity)
    {
        super.setActivityProxy(activity);
        this.proxyActivity = activity;
    }
    public ExpandableListAdapter getExpandableListAdapter()
    {
        return proxyActivity.proxyGetExpandableListAdapter();
    }
    public ExpandableListView getExpandableListView()
    {
        return proxyActivity.proxyGetExpandableListView();
    }
    public long getSelectedId()
    {
        return proxyActivity.proxyGetSelectedId();
    }
    public long getSelectedPosition()
    {
        return proxyActivity.proxyGetSelectedPosition();
    }
    /**
     * Returns false, which tells ExpandableListView the child click was not handled, so default
     * handling goes on unless a subclass overrides it.
     */
    public boolean onChildClick( ExpandableListView parent, View v, final int groupPosition, final int childPosition, final  long id)
    {
        return false;
    }
    /**
     * Collapse and expand do nothing here; a subclass overrides them to react to group changes.
     */
    public void onGroupCollapse(int groupPosition)
    {

    }
    public void onGroupExpand(int groupPosition)
    {

    }
    public void setListAdapter( ExpandableListAdapter adapter)
    {
        proxyActivity.proxySetListAdapter(adapter);
    }
    /**
     * Returns the proxy's answer on whether the child was selected; shouldExpandGroup is passed on
     * unchanged.
     */
    public boolean setSelectedChild(int groupPosition, int childPosition, boolean shouldExpandGroup)
    {
        return proxyActivity.proxySetSelectedChild(groupPosition,childPosition,shouldExpandGroup);
    }
    public void setSelectedGroup(int groupPosition)
    {
        proxyActivity.proxySetSelectedGroup(groupPosition);
    }


}
