/*
 * Lets resource lookups prefer one Resources object and fall back to a second. The superclass is
 * built from the target's assets, display metrics and configuration. Each overridden getter,
 * opener and parser asks the target first. Only a NotFoundException from the target sends the same
 * arguments to the host, and the host's result or exception, including its own NotFoundException,
 * goes to the caller. Exceptions of other types from the target are not caught, so the host is not
 * consulted for them.
 */
package com.norvanor;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Methods not overridden here run on the superclass state, which was built from the target's
 * assets, so they get no host fallback.
 */
public class ResourcesProxy extends Resources {

    /**
     * Consulted first by every override; it also supplies the assets, metrics and configuration
     * handed to the superclass constructor.
     */
    private final Resources targetResources;
    /**
     * Consulted only after the target throws NotFoundException for the same call; whatever it
     * returns or throws is final.
     */
    private final Resources hostResources;

    public ResourcesProxy(Resources aTargetResources, Resources aHostResources) {
        // Java requires this call before the fields are assigned; a null aTargetResources fails
        // here with a NullPointerException before any field is set.
        super(aTargetResources.getAssets(), aTargetResources.getDisplayMetrics(), aTargetResources.getConfiguration());
        
        // Both fields are final and set only here, so every later lookup sees the same pair.
        this.targetResources = aTargetResources;
        this.hostResources = aHostResources;
    }
    
    /**
     * Pattern shared by every lookup below: the local's starting null or zero is overwritten on
     * both the target and the host path, and a host NotFoundException propagates, so that starting
     * value is never what gets returned. Example: for an id only the host defines, the target
     * throws and the host's text comes back.
     */
    public CharSequence getText(int id) throws NotFoundException
    {
      CharSequence rtnVal = null;
      try {
          rtnVal = targetResources.getText(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getText(id);
      }
      
      return rtnVal;
    }

      /**
       * quantity picks the plural form under the locale of whichever side answers; in English, 1
       * selects the "one" item and 5 selects "other".
       */
      public CharSequence getQuantityText(int id, int quantity)
      throws NotFoundException
    {
      CharSequence rtnVal = null;
      try {
          rtnVal = targetResources.getQuantityText(id, quantity);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getQuantityText(id, quantity);
      }

      return rtnVal;
    }

      public String getString(int id) throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getString(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getString(id);
      }

      return rtnVal;
    }

      /**
       * formatArgs are applied by whichever side answers, so "%1$d items" with argument 3 gives "3
       * items" from either target or host.
       */
      public String getString(int id, Object... formatArgs)
      throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getString(id, formatArgs);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getString(id, formatArgs);
      }

      return rtnVal;
    }

      /**
       * quantity only chooses the plural form; to print the number it must also appear in
       * formatArgs. For example, quantity 3 with formatArgs {3} on "%d songs" gives "3 songs".
       */
      public String getQuantityString(int id, int quantity, Object... formatArgs)
      throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getQuantityString(id, quantity, formatArgs);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getQuantityString(id, quantity, formatArgs);
      }

      return rtnVal;
    }

      public String getQuantityString(int id, int quantity)
      throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getQuantityString(id, quantity);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getQuantityString(id, quantity);
      }

      return rtnVal;
    }

      /**
       * def is passed unchanged to both lookups, and the host is asked only when the target throws
       * NotFoundException rather than returning a value.
       */
      public CharSequence getText(int id, CharSequence def)
    {
      CharSequence rtnVal = null;
      try {
          rtnVal = targetResources.getText(id, def);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getText(id, def);
      }

      return rtnVal;
    }

      /**
       * The whole array comes from one side; items are never merged between target and host.
       */
      public CharSequence[] getTextArray(int id) throws NotFoundException
    {
      CharSequence[] rtnVal = null;
      try {
          rtnVal = targetResources.getTextArray(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getTextArray(id);
      }

      return rtnVal;
    }

      public String[] getStringArray(int id) throws NotFoundException
    {
      String[] rtnVal = null;
      try {
          rtnVal = targetResources.getStringArray(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getStringArray(id);
      }

      return rtnVal;
    }

      public int[] getIntArray(int id) throws NotFoundException
    {
      int[] rtnVal = null;
      try {
          rtnVal = targetResources.getIntArray(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getIntArray(id);
      }

      return rtnVal;
    }

      /**
       * The TypedArray comes from whichever side answered, and the caller recycles it when done,
       * as with any TypedArray.
       */
      public TypedArray obtainTypedArray(int id)
      throws NotFoundException
    {
      TypedArray rtnVal = null;
      try {
          rtnVal = targetResources.obtainTypedArray(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.obtainTypedArray(id);
      }

      return rtnVal;
    }

      /**
       * The value is already converted to pixels with the answering side's display metrics; for
       * example, 10dp at density 2.0 gives 20.0.
       */
      public float getDimension(int id) throws NotFoundException
    {
      float rtnVal = 0;
      try {
          rtnVal = targetResources.getDimension(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getDimension(id);
      }

      return rtnVal;
    }

      /**
       * Truncates the converted value toward zero: 10.7px gives 10 and 0.3px gives 0.
       */
      public int getDimensionPixelOffset(int id) throws NotFoundException
    {
      int rtnVal = 0;
      try {
          rtnVal = targetResources.getDimensionPixelOffset(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getDimensionPixelOffset(id);
      }

      return rtnVal;
    }

      /**
       * Rounds the converted value and keeps any non-zero value at least one pixel: 10.7px gives
       * 11 and 0.3px gives 1.
       */
      public int getDimensionPixelSize(int id) throws NotFoundException
    {
      int rtnVal = 0;
      try {
          rtnVal = targetResources.getDimensionPixelSize(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getDimensionPixelSize(id);
      }

      return rtnVal;
    }

      /**
       * base scales a plain fraction and pbase scales a parent fraction: "50%" with base 200 gives
       * 100, and "50%p" with pbase 300 gives 150.
       */
      public float getFraction(int id, int base, int pbase)
    {
      float rtnVal = 0;
      try {
          rtnVal = targetResources.getFraction(id, base, pbase);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getFraction(id, base, pbase);
      }

      return rtnVal;
    }

      /**
       * A drawable found in the host is inflated by the host Resources, so its inner references
       * resolve there.
       */
      public Drawable getDrawable(int id) throws NotFoundException
    {
      Drawable rtnVal = null;
      try {
          rtnVal = targetResources.getDrawable(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getDrawable(id);
      }

      return rtnVal;
    }

      public Movie getMovie(int id) throws NotFoundException
    {
      Movie rtnVal = null;
      try {
          rtnVal = targetResources.getMovie(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getMovie(id);
      }

      return rtnVal;
    }

      /**
       * The result is a packed ARGB int. Since 0 is a valid color, only the exception can signal a
       * missing id, not the return value.
       */
      public int getColor(int id) throws NotFoundException
    {
      int rtnVal = 0;
      try {
          rtnVal = targetResources.getColor(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getColor(id);
      }

      return rtnVal;
    }

      public ColorStateList getColorStateList(int id)
      throws NotFoundException
    {
      ColorStateList rtnVal = null;
      try {
          rtnVal = targetResources.getColorStateList(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getColorStateList(id);
      }

      return rtnVal;
    }

      public boolean getBoolean(int id) throws NotFoundException
    {
      boolean rtnVal = false;
      try {
          rtnVal = targetResources.getBoolean(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getBoolean(id);
      }

      return rtnVal;
    }

      public int getInteger(int id) throws NotFoundException
    {
      int rtnVal = 0;
      try {
          rtnVal = targetResources.getInteger(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getInteger(id);
      }

      return rtnVal;
    }

      /**
       * The parser belongs to the caller, who closes it when done, no matter which side supplied
       * it.
       */
      public XmlResourceParser getLayout(int id) throws NotFoundException
    {
      XmlResourceParser rtnVal = null;
      try {
          rtnVal = targetResources.getLayout(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getLayout(id);
      }

      return rtnVal;
    }

      public XmlResourceParser getAnimation(int id)
      throws NotFoundException
    {
      XmlResourceParser rtnVal = null;
      try {
          rtnVal = targetResources.getAnimation(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getAnimation(id);
      }

      return rtnVal;
    }

      public XmlResourceParser getXml(int id) throws NotFoundException
    {
      XmlResourceParser rtnVal = null;
      try {
          rtnVal = targetResources.getXml(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getXml(id);
      }

      return rtnVal;
    }

      /**
       * The caller owns the returned stream and must close it.
       */
      public InputStream openRawResource(int id)
      throws NotFoundException
    {
      InputStream rtnVal = null;
      try {
          rtnVal = targetResources.openRawResource(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.openRawResource(id);
      }

      return rtnVal;
    }

      /**
       * value is filled in by whichever side opens the stream.
       */
      public InputStream openRawResource(int id, TypedValue value)
      throws NotFoundException
    {
      InputStream rtnVal = null;
      try {
          rtnVal = targetResources.openRawResource(id, value);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.openRawResource(id, value);
      }

      return rtnVal;
    }

      /**
       * The caller owns the returned descriptor and must close it.
       */
      public AssetFileDescriptor openRawResourceFd(int id)
      throws NotFoundException
    {
      AssetFileDescriptor rtnVal = null;
      try {
          rtnVal = targetResources.openRawResourceFd(id);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.openRawResourceFd(id);
      }

      return rtnVal;
    }

      /**
       * Nothing is returned; outValue is written by whichever side finds the id, so callers read
       * it only after a normal return.
       */
      public void getValue(int id, TypedValue outValue, boolean resolveRefs)
      throws NotFoundException
    {
      try {
          targetResources.getValue(id, outValue, resolveRefs);
      }
      catch(NotFoundException ex)
      {
          hostResources.getValue(id, outValue, resolveRefs);
      }
    }

      /**
       * The same fallback, keyed by a resource name string instead of an id.
       */
      public void getValue(String name, TypedValue outValue, boolean resolveRefs)
      throws NotFoundException
    {
      try {
          targetResources.getValue(name, outValue, resolveRefs);
      }
      catch(NotFoundException ex)
      {
          hostResources.getValue(name, outValue, resolveRefs);
      }
    }

      /**
       * The TypedArray comes from whichever side answered, and the caller recycles it.
       */
      public TypedArray obtainAttributes(AttributeSet set, int[] attrs)
    {
      TypedArray rtnVal = null;
      try {
          rtnVal = targetResources.obtainAttributes(set, attrs);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.obtainAttributes(set, attrs);
      }

      return rtnVal;
    }

      public void updateConfiguration(Configuration config,
          DisplayMetrics metrics)
    {
      // The superclass constructor calls this before the fields are assigned
      if(this.targetResources != null || this.hostResources != null)
      {
        // The host receives the new configuration and metrics only if the target throws
        // NotFoundException; after a normal return, the host's configuration is untouched by this
        // call.
        try{
          this.targetResources.updateConfiguration(config, metrics);
        }
        catch(NotFoundException ex){
            hostResources.updateConfiguration(config, metrics);
        }
      }
    }

      /**
       * Reports the target's metrics, the same source the constructor gave the superclass; the
       * host's are used only if the target throws NotFoundException.
       */
      public DisplayMetrics getDisplayMetrics()
    {
      DisplayMetrics rtnVal = null;
      try {
          rtnVal = targetResources.getDisplayMetrics();
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getDisplayMetrics();
      }

      return rtnVal;
    }

      public Configuration getConfiguration()
    {
      Configuration rtnVal = null;
      try {
          rtnVal = targetResources.getConfiguration();
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getConfiguration();
      }

      return rtnVal;
    }

      /**
       * A 0 result from the target is returned as is. Only a thrown NotFoundException moves the
       * lookup to the host.
       */
      public int getIdentifier(String name, String defType, String defPackage)
    {
      int rtnVal = 0;
      try {
          rtnVal = targetResources.getIdentifier(name, defType, defPackage);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getIdentifier(name, defType, defPackage);
      }

      return rtnVal;
    }

      /**
       * The four name lookups share the fallback. Package, type and entry are the parts of the
       * full "package:type/entry" name this method returns.
       */
      public String getResourceName(int resid) throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getResourceName(resid);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getResourceName(resid);
      }

      return rtnVal;
    }

      public String getResourcePackageName(int resid)
      throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getResourcePackageName(resid);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getResourcePackageName(resid);
      }

      return rtnVal;
    }

      public String getResourceTypeName(int resid)
      throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getResourceTypeName(resid);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getResourceTypeName(resid);
      }

      return rtnVal;
    }

      public String getResourceEntryName(int resid) throws NotFoundException
    {
      String rtnVal = null;
      try {
          rtnVal = targetResources.getResourceEntryName(resid);
      }
      catch(NotFoundException ex)
      {
          rtnVal = hostResources.getResourceEntryName(resid);
      }

      return rtnVal;
    }

      /**
       * outBundle is filled in place. The host gets the same parser and bundle objects, with
       * nothing cleared in between.
       */
      public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle)
      throws XmlPullParserException, IOException
    {
      try {
          targetResources.parseBundleExtras(parser, outBundle);
      }
      catch(NotFoundException ex)
      {
          hostResources.parseBundleExtras(parser, outBundle);
      }

    }

      public void parseBundleExtra(String tagName, AttributeSet attrs,
          Bundle outBundle) throws org.xmlpull.v1.XmlPullParserException
    {
      try {
          targetResources.parseBundleExtra(tagName, attrs, outBundle);
      }
      catch(NotFoundException ex)
      {
          hostResources.parseBundleExtra(tagName, attrs, outBundle);
      }
    }
}
