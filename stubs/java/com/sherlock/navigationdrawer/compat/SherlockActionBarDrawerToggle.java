/*
 * Stand-in for the Sherlock navigation drawer toggle, which is not served here. The action bar's
 * home (up) button opens and closes the drawer; the home indicator shows the drawer image, faded
 * as the drawer opens, and its description follows the drawer's state.
 */
package com.sherlock.navigationdrawer.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class SherlockActionBarDrawerToggle {

	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private final Drawable indicator;
	private final int openDescription;
	private final int closeDescription;

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.indicator = activity.getResources().getDrawable(drawerImageRes);
		this.openDescription = openDrawerContentDescRes;
		this.closeDescription = closeDrawerContentDescRes;
	}

	public void syncState() {
		boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
		showIndicator(open ? 1f : 0f);
		drawerLayout.setContentDescription(activity.getString(open ? closeDescription : openDescription));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null || item.getItemId() != android.R.id.home) {
			return false;
		}
		if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	public void onDrawerOpened(View drawerView) {
		syncState();
	}

	public void onDrawerClosed(View drawerView) {
		syncState();
	}

	public void onDrawerSlide(View drawerView, float slideOffset) {
		showIndicator(slideOffset);
	}

	public void onDrawerStateChanged(int newState) {
	}

	private void showIndicator(float openness) {
		indicator.setAlpha((int) (255 * (1f - openness / 2)));
		ActionBar actionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		actionBar.setIcon(indicator);
	}
}
