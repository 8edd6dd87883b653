/*
 * Confirmation dialog preference that, when closed positively, inserts empty ContentValues at the
 * install provider's clear-cache URI.
 */
package com.norvanor.devappsdirect;

import android.content.ContentValues;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.norvanor.install.IASInstallProvider;

public class ClearCacheDialogPreference extends DialogPreference {

  public ClearCacheDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // Cancelling the dialog makes no insert.
    if (positiveResult) {
      getContext().getContentResolver().insert(IASInstallProvider.CONTENT_URI_CLEAR_CACHE(getContext()),
        new ContentValues());
    }
  }
}
