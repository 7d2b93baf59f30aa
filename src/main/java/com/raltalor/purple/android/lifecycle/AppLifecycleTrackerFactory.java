/*
 * A Dagger factory that builds an ActivityLifecycleTracker from an Application provider and a
 * TrackingManager provider. get() resolves both providers and hands the results to newInstance,
 * which calls the constructor. Every call to get() yields a new tracker, and each new tracker
 * registers itself for activity callbacks, so the number of get() calls decides how many trackers
 * listen.
 */
package com.raltalor.purple.android.lifecycle;

import android.app.Application;

import com.raltalor.purple.android.tracking.TrackingManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppLifecycleTrackerFactory implements Factory<ActivityLifecycleTracker> {
    private final Provider<Application> applicationProvider;
    private final Provider<TrackingManager> trackingManagerProvider;

    public AppLifecycleTrackerFactory(Provider<Application> applicationProvider, Provider<TrackingManager> trackingManagerProvider) {
        this.applicationProvider = applicationProvider;
        this.trackingManagerProvider = trackingManagerProvider;
    }

    /**
     * Only wraps the two providers; nothing is resolved until get() runs.
     */
    public static AppLifecycleTrackerFactory create(Provider<Application> applicationProvider, Provider<TrackingManager> trackingManagerProvider) {
        return new AppLifecycleTrackerFactory(applicationProvider, trackingManagerProvider);
    }

    public static ActivityLifecycleTracker newInstance(Application application, TrackingManager trackingManager) {
        return new ActivityLifecycleTracker(application, trackingManager);
    }

    @Override
    public ActivityLifecycleTracker get() {
        // Resolves the providers in argument order, application first and then trackingManager, on
        // every call.
        return newInstance(this.applicationProvider.get(), this.trackingManagerProvider.get());
    }
}
