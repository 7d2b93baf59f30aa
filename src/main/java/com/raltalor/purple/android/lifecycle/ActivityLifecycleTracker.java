/*
 * Derives app-wide start, foreground, background and stop transitions from per-activity callbacks,
 * and reports each transition twice: as a tracking event through TrackingManager and as a
 * LifecycleEvent on an Rx stream. The constructor registers the instance with the Application,
 * after which the framework calls the onActivity* methods. The callbacks share three counters of
 * created, started and resumed activities, and each transition is decided from their values at the
 * moment of a single callback. The four track* helpers are the only places that log, track and
 * emit, and each does so in that order, so subscribers of lifecycleEvents() see an event only
 * after it has been tracked.
 */
package com.raltalor.purple.android.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.raltalor.purple.android.tracking.TrackingManager;
import com.raltalor.purple.android.tracking.app.events.AppBackgroundEvent;
import com.raltalor.purple.android.tracking.app.events.AppForegroundEvent;
import com.raltalor.purple.android.tracking.app.events.AppStartEvent;
import com.raltalor.purple.android.tracking.app.events.AppStopEvent;
import com.raltalor.purple.android.ui.splash.SplashActivity;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Tracks and publishes app lifecycle events.
 * The app lifecycle is derived from the
 * {@link Application.ActivityLifecycleCallbacks ActivityLifecycleCallbacks} of all activities.
 */
public final class ActivityLifecycleTracker implements AppLifecycleEventSource, Application.ActivityLifecycleCallbacks {

    /**
     * Holds the logger; getLogger() comes from mu.KLogging. Debug and trace messages are passed as
     * Function0 objects, so their strings are built only when the logger invokes them.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Counts activities that are created and not yet destroyed. Going from 0 to 1 marks app start,
     * and falling back to 0 is one of the conditions for app stop. onActivityStarted and
     * onActivityStopped read it to require at least one live activity.
     */
    private final AtomicInteger createdCount = new AtomicInteger(0);
    /**
     * Delivers only events emitted after a subscriber subscribes and replays nothing, so a
     * subscriber added after launch does not see the Started event.
     */
    private final PublishSubject<LifecycleEvent> eventSubject;
    /**
     * Counts activities between onResume and onPause. Zero means no activity is in the foreground,
     * which both the resume and the pause decisions require.
     */
    private final AtomicInteger resumedCount = new AtomicInteger(0);
    /**
     * Counts activities between onStart and onStop. Only its value before the increment is read,
     * in onActivityStarted, to detect the first visible activity.
     */
    private final AtomicInteger startedCount = new AtomicInteger(0);
    private final TrackingManager trackingManager;

    public ActivityLifecycleTracker(Application application, TrackingManager trackingManager) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(trackingManager, "trackingManager");
        this.trackingManager = trackingManager;
        PublishSubject<LifecycleEvent> create = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(create, "PublishSubject.create()");
        this.eventSubject = create;
        // Registered last, so every field is assigned before the framework can deliver a callback
        // to this instance.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Handles the background transition and is called only from onActivityStopped.
     */
    private final void trackAppPaused() {
        Companion.getLogger().debug(LogAppPaused.INSTANCE);
        this.trackingManager.trackAction(new AppBackgroundEvent());
        this.eventSubject.onNext(LifecycleEvent.Paused.INSTANCE);
    }

    /**
     * Handles the foreground transition and is called only from onActivityStarted.
     */
    private final void trackAppResumed() {
        Companion.getLogger().debug(LogAppResumed.INSTANCE);
        this.trackingManager.trackAction(new AppForegroundEvent());
        this.eventSubject.onNext(LifecycleEvent.Resumed.INSTANCE);
    }

    /**
     * Called only from onActivityCreated, when the first activity is created.
     */
    private final void trackAppStarted() {
        Companion.getLogger().debug(LogAppStarted.INSTANCE);
        this.trackingManager.trackAction(new AppStartEvent());
        this.eventSubject.onNext(LifecycleEvent.Started.INSTANCE);
    }

    /**
     * Called only from onActivityDestroyed, once the last activity is finishing for good.
     */
    private final void trackAppStopped() {
        Companion.getLogger().debug(LogAppStopped.INSTANCE);
        this.trackingManager.trackAction(new AppStopEvent());
        this.eventSubject.onNext(LifecycleEvent.Stopped.INSTANCE);
    }

    @Override
    public Observable<LifecycleEvent> lifecycleEvents() {
        // hide() wraps the subject, so callers can subscribe but cannot cast the result back to a
        // Subject and push events themselves.
        Observable<LifecycleEvent> observable = this.eventSubject.hide();
        Intrinsics.checkNotNullExpressionValue(observable, "eventSubject.hide()");
        return observable;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Companion.getLogger().trace(new LogActivityCreated(activity));
        // getAndIncrement returns the count before this activity, so only the step from 0 to 1
        // starts the app. With one activity already alive, it returns 1 and nothing is tracked.
        if (this.createdCount.getAndIncrement() == 0) {
            trackAppStarted();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Companion.getLogger().trace(new LogActivityDestroyed(activity));
        // The decrement is the first operand, so it runs on every call even when the later checks
        // fail. Stopped is published only when the count reaches 0 and the last activity is really
        // finishing, rather than being torn down for a configuration change such as rotation.
        if (this.createdCount.decrementAndGet() == 0 && activity.isFinishing() && !activity.isChangingConfigurations()) {
            trackAppStopped();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Companion.getLogger().trace(new LogActivityPaused(activity));
        // Only the counter changes here. The background decision waits for onActivityStopped,
        // because during a switch between activities the next one resumes before the previous one
        // stops.
        this.resumedCount.decrementAndGet();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Companion.getLogger().trace(new LogActivityResumed(activity));
        // Raising the count before the previous activity's onStop keeps that onStop from reporting
        // a background transition.
        this.resumedCount.incrementAndGet();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Companion.getLogger().trace(new LogActivityStarted(activity));
        int created = this.createdCount.get();
        // Reads the old value and increments in one step. The other two counters are read but left
        // unchanged.
        int previouslyStarted = this.startedCount.getAndIncrement();
        int resumed = this.resumedCount.get();
        // Compares the exact class, so a subclass of SplashActivity is not treated as the splash
        // screen.
        boolean isSplashActivity = Intrinsics.areEqual(activity.getClass(), SplashActivity.class);
        // the app comes back to the foreground when the first activity is started again while nothing is resumed
        boolean shouldResume = created >= 1 && previouslyStarted == 0 && resumed == 0;
        // Returning from the background with one activity gives created=1, previouslyStarted=0 and
        // resumed=0, so Resumed is tracked. When activity A opens B, B starts while A is still
        // started (previouslyStarted=1), so nothing is tracked. On a cold launch a non-splash
        // first activity produces Started and then Resumed, while SplashActivity gets Started
        // only.
        if (shouldResume && !isSplashActivity) {
            trackAppResumed();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Companion.getLogger().trace(new LogActivityStopped(activity));
        // resumed and created are read before startedCount is lowered, and the pause condition
        // does not use startedCount at all.
        int resumed = this.resumedCount.get();
        int created = this.createdCount.get();
        this.startedCount.decrementAndGet();
        // the app goes to the background when an activity stops without finishing while nothing is resumed
        boolean shouldPause = resumed == 0 && !activity.isFinishing() && created > 0;
        // Pressing Home with one activity: onPause drops resumed to 0, then this stop sees
        // resumed=0, isFinishing false and created=1, so Paused is tracked. When switching from A
        // to B, B has resumed before A stops (resumed=1), so nothing is tracked. A finishing
        // activity never passes here.
        if (shouldPause) {
            trackAppPaused();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Only checks its parameters; saved state plays no part in the tracking.
        Intrinsics.checkNotNullParameter(outState, "outState");
    }

    /**
     * Logger holder. Its public constructor taking a DefaultConstructorMarker delegates to the
     * private one and is the one the static Companion field uses.
     */
    public static final class Companion extends mu.KLogging {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Lazy trace message for onActivityCreated. It keeps the activity, so the activity's
     * toString() runs only if the message is built; the five sibling classes below follow the same
     * pattern for the other callbacks.
     */
    static final class LogActivityCreated extends Lambda<Object> implements Function0<Object> {
        final Activity activity;

        LogActivityCreated(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            // String.valueOf prints "null" instead of throwing if the activity reference is null.
            return "onActivityCreated[activity=" + String.valueOf(this.activity) + "]";
        }
    }

    static final class LogActivityDestroyed extends Lambda<Object> implements Function0<Object> {
        final Activity activity;

        LogActivityDestroyed(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            return "onActivityDestroyed[activity=" + String.valueOf(this.activity) + "]";
        }
    }

    static final class LogActivityPaused extends Lambda<Object> implements Function0<Object> {
        final Activity activity;

        LogActivityPaused(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            return "onActivityPaused[activity=" + String.valueOf(this.activity) + "]";
        }
    }

    static final class LogActivityResumed extends Lambda<Object> implements Function0<Object> {
        final Activity activity;

        LogActivityResumed(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            return "onActivityResumed[activity=" + String.valueOf(this.activity) + "]";
        }
    }

    static final class LogActivityStarted extends Lambda<Object> implements Function0<Object> {
        final Activity activity;

        LogActivityStarted(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            return "onActivityStarted[activity=" + String.valueOf(this.activity) + "]";
        }
    }

    static final class LogActivityStopped extends Lambda<Object> implements Function0<Object> {
        final Activity activity;

        LogActivityStopped(Activity activity) {
            super(0);
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            return "onActivityStopped[activity=" + String.valueOf(this.activity) + "]";
        }
    }

    /**
     * Stateless debug message shared as a single INSTANCE; the three app-level message classes
     * below follow the same pattern.
     */
    static final class LogAppPaused extends Lambda<Object> implements Function0<Object> {
        public static final LogAppPaused INSTANCE = new LogAppPaused();

        LogAppPaused() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return "onAppPaused";
        }
    }

    static final class LogAppResumed extends Lambda<Object> implements Function0<Object> {
        public static final LogAppResumed INSTANCE = new LogAppResumed();

        LogAppResumed() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return "onAppResumed";
        }
    }

    static final class LogAppStarted extends Lambda<Object> implements Function0<Object> {
        public static final LogAppStarted INSTANCE = new LogAppStarted();

        LogAppStarted() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return "onAppStarted";
        }
    }

    static final class LogAppStopped extends Lambda<Object> implements Function0<Object> {
        public static final LogAppStopped INSTANCE = new LogAppStopped();

        LogAppStopped() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return "onAppStopped";
        }
    }

}
