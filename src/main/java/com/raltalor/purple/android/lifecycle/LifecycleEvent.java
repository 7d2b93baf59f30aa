/*
 * A closed set of four app lifecycle states, each exposed as a single INSTANCE, so subscribers can
 * match them by identity or instanceof. The nested subclasses call the public constructor with a
 * null DefaultConstructorMarker, which delegates to the private no-argument constructor.
 */
package com.raltalor.purple.android.lifecycle;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class LifecycleEvent {

    private LifecycleEvent() {
    }

    public LifecycleEvent(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Paused extends LifecycleEvent {
        public static final Paused INSTANCE = new Paused();

        private Paused() {
            super(null);
        }
    }

    public static final class Resumed extends LifecycleEvent {
        public static final Resumed INSTANCE = new Resumed();

        private Resumed() {
            super(null);
        }
    }

    public static final class Started extends LifecycleEvent {
        public static final Started INSTANCE = new Started();

        private Started() {
            super(null);
        }
    }

    public static final class Stopped extends LifecycleEvent {
        public static final Stopped INSTANCE = new Stopped();

        private Stopped() {
            super(null);
        }
    }

}
