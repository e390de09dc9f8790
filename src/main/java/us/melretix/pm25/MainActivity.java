/*
 * Wires the analytics agent into this Activity's lifecycle: onCreate starts it and installs its
 * crash handler, and each onResume/onPause pair brackets one timed visit, which is cached as a
 * page record.
 */
package us.melretix.pm25;

import android.app.Activity;
import android.os.Bundle;

import us.melretix.bearing.BearingAgent;

/**
 * The app's launcher Activity: sets the analytics agent going and reports each visit to it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BearingAgent.init(this);
        BearingAgent.setReportUncaughtExceptions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BearingAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BearingAgent.onPause(this);
    }
}
