package com.raltalor.purple.android.lifecycle;

import io.reactivex.Observable;

/**
 * Provides a stream of {@link LifecycleEvent LifecycleEvents}.
 */
public interface AppLifecycleEventSource {
    /**
     * From ActivityLifecycleTracker, subscribers receive only events raised after they subscribe.
     */
    Observable<LifecycleEvent> lifecycleEvents();
}
