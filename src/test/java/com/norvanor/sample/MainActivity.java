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
}
