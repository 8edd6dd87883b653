/*
 * Stand-in for the RefreshActionItem library, which is not served here: an action view holding a
 * refresh button that calls its listener, and a progress bar shown instead while
 * showProgress(true) is in force.
 */
package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;

public class RefreshActionItem extends FrameLayout implements View.OnClickListener {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	private final Button refreshButton;
	private final ProgressBar progressBar;
	private RefreshActionListener listener;

	public RefreshActionItem(Context context) {
		super(context);
		refreshButton = new Button(context);
		refreshButton.setText("Refresh");
		refreshButton.setOnClickListener(this);
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(View.GONE);
		addView(refreshButton);
		addView(progressBar);
	}

	public void setMenuItem(MenuItem menuItem) {
		refreshButton.setText(menuItem.getTitle());
	}

	public void setProgressIndicatorType(ProgressIndicatorType type) {
		progressBar.setIndeterminate(type == ProgressIndicatorType.INDETERMINATE);
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		this.listener = listener;
	}

	public void showProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		refreshButton.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onRefreshButtonClick(this);
		}
	}
}
