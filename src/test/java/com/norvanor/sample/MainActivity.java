/*
 * Launcher activity of the sample demo that the tests drive: each public method starts, binds,
 * stops or calls another sample component through ordinary Context calls. Lifecycle callbacks
 * append to Events.LOG after the base class has run, so tests can check what happened and in what
 * order.
 */
package com.norvanor.sample;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norvanor.IASActivity;

/** The sample demo's launcher activity: shows its own layout and opens SecondActivity. */
public class MainActivity extends IASActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Logs the greeting from its own layout together with getPackageName(), so a test can see
        // which resources and package name the activity was given.
        Events.add("main created: " + ((TextView) findViewById(R.id.greeting)).getText() + " in " + getPackageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Events.add("main resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Events.add("main paused");
    }

    public void openSecond() {
        startActivity(new Intent(this, SecondActivity.class).putExtra("greeting", "hi"));
    }

    /**
     * The object is passed on as the receiver extra. SampleService answers a ResultReceiver or a
     * Messenger with code 7 and sends no reply for any other type.
     */
    public void startSampleService(android.os.Parcelable receiver) {
        startService(new Intent(this, SampleService.class).putExtra("receiver", receiver));
    }

    public void bindSampleService(android.content.ServiceConnection connection) {
        bindService(new Intent(this, SampleService.class), connection, BIND_AUTO_CREATE);
    }

    public void stopSampleService() {
        stopService(new Intent(this, SampleService.class));
    }

    public void handle(String action) {
        startService(new Intent(this, SampleIntentService.class).setAction(action));
    }

    /** Writes and reads the demo's own provider under its own authority. */
    public String names() {
        android.net.Uri uri = android.net.Uri.parse("content://com.norvanor.sample.data/names");
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("name", "Ada");
        // Only this insert goes through ProxyEnvironment.remapUri; the query below uses the uri
        // unmapped.
        getContentResolver().insert(com.norvanor.ProxyEnvironment.getInstance().remapUri(uri), values);
        android.database.Cursor cursor = managedQuery(uri, null, null, null, null);
        cursor.moveToFirst();
        // Reads column 1 (name) and column 2 (authority) of the first row, in the order
        // SampleProvider lays them out. After the first insert this gives "Ada at " followed by
        // the authority the provider saw.
        return cursor.getString(1) + " at " + cursor.getString(2);
    }

    public void listen(String action) {
        // Registers a SampleReceiver through the helper rather than this.registerReceiver; its log
        // lines read "own receiver got <action>".
        com.norvanor.util.APK2IAPHelperMethods.registerReceiver(this, new SampleReceiver("own receiver"),
                new android.content.IntentFilter(action));
    }
}
