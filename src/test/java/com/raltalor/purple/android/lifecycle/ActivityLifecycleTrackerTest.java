/*
 * Drives a plain activity and the splash activity through lifecycle transitions. It checks both
 * the LifecycleEvent stream from the application's ActivityLifecycleTracker and the analytics
 * events that Airship records. The two expected lists line up position by position, so each
 * emitted event maps to one analytics name: Started to app_start, Resumed to app_foreground,
 * Paused to app_background and Stopped to app_stop.
 */
package com.raltalor.purple.android.lifecycle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.raltalor.purple.android.PurpleApplication;
import com.raltalor.purple.android.R;
import com.raltalor.purple.android.consent.ConsentStatus;
import com.raltalor.purple.android.ui.splash.SplashActivity;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;

import java.util.Arrays;
import java.util.stream.Collectors;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTrackerTest {

    @Test
    public void activityTransitionsBecomeAppEventsAndAreTracked() {
        PurpleApplication app = (PurpleApplication) RuntimeEnvironment.getApplication();
        // Consent for the Airship vendor is granted before any transition, because the analytics
        // assertion expects every event to be recorded.
        app.getConsentManagementPlatform().setConsentStatus(app.getString(R.string.cmp_vendor_id_airship), ConsentStatus.GRANTED);
        Analytics analytics = UAirship.shared().getAnalytics();
        // Subscribing before any activity is built lets the observer see the very first Started.
        TestObserver<LifecycleEvent> events = app.getActivityLifecycleTracker().lifecycleEvents().test();

        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        // In the expected list, this stop and the following start produce no events of their own,
        // so the round trip appears only as Paused then Resumed.
        main.pause().stop();
        main.start().resume();
        // After finish, the pause, stop and destroy below yield a single Stopped in the expected
        // list and no second Paused.
        main.get().finish();
        main.pause().stop().destroy();
        // the splash activity starts the app but does not bring it to the foreground
        Robolectric.buildActivity(SplashActivity.class).create().start();

        assertEquals(Arrays.asList(LifecycleEvent.Started.INSTANCE, LifecycleEvent.Resumed.INSTANCE,
                LifecycleEvent.Paused.INSTANCE, LifecycleEvent.Resumed.INSTANCE, LifecycleEvent.Stopped.INSTANCE,
                LifecycleEvent.Started.INSTANCE), events.values());
        assertEquals(Arrays.asList("app_start", "app_foreground", "app_background", "app_foreground", "app_stop", "app_start"),
                analytics.events.stream().map(event -> event.eventName).collect(Collectors.toList()));
    }
}
