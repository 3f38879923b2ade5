package com.mivorio.dev453956.app993481;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Test-side stand-in for the part of Android that runs services, under Robolectric: the intents the
 * code starts with startService or startForegroundService reach onStartCommand of one instance per
 * service class, created on first use (Robolectric also records a bindService intent as started: a
 * bind-only intent, such as the services' START, reaches onStartCommand as well); a service that stopped itself is destroyed; the services
 * named with {@link #bindable} answer bindService with their own binder. Between steps the main
 * looper runs, and background threads get time.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private int startIds;

    /**
     * Creates the service now, so that a later bindService connects to it: a bind intent with one of
     * these actions, or, given none, any bind intent not claimed by another service.
     */
    public ServiceHost bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        bindable.add(cls.getName());
        ComponentName name = new ComponentName(app, cls);
        IBinder binder = service.onBind(new Intent().setComponent(name));
        if (actions.length == 0) {
            shadowApp.setComponentNameAndServiceForBindService(name, binder);
        }
        for (String action : actions) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
        }
        return this;
    }

    /** The running instance of a service class, created when none runs. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls.getName()).get());
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T runningService(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Runs the main looper and delivers started and stopped services until nothing is left to do now. */
    public void step() {
        boolean busy = true;
        while (busy) {
            busy = false;
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Robolectric records a bindService intent as started too: an intent object that
                // was started and then bound with is delivered once.
                if (!delivered.add(intent)) {
                    continue;
                }
                busy = true;
                String name = intent.getComponent().getClassName();
                int startId = ++startIds;
                lastStartIds.put(name, startId);
                controller(name).withIntent(intent).startCommand(0, startId);
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                busy = destroy(intent.getComponent().getClassName()) || busy;
            }
            for (String name : running.keySet().toArray(new String[0])) {
                ShadowService shadow = shadowOf(running.get(name).get());
                Integer last = lastStartIds.get(name);
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                boolean stopped = shadow.isStoppedBySelf() && (id == 0 || (last != null && id == last));
                if (stopped && !bound(name)) {
                    busy = destroy(name) || busy;
                }
            }
        }
    }

    /** Steps, giving background threads time, until the condition holds; fails after the timeout. */
    public void runUntil(String what, long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                step();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Steps for the given time, for work that has no visible end. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        step();
    }

    /** Destroys every running service. */
    public void stopAll() {
        for (String name : running.keySet().toArray(new String[0])) {
            destroy(name);
        }
    }

    private boolean bound(String name) {
        // Only the services made bindable are ever bound to.
        return bindable.contains(name) && !shadowApp.getBoundServiceConnections().isEmpty();
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller == null) {
            return false;
        }
        controller.destroy();
        return true;
    }

    private ServiceController<? extends Service> controller(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                controller = Robolectric.buildService(cls, new Intent().setClassName(app, name)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        return controller;
    }
}
