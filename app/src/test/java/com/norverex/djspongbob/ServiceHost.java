/*
 * Keeps one ServiceController per service class name, created on first use and kept until the
 * service stops itself or stop is called, so repeated intents reach the same instance and its
 * state. Each delivery takes a new start id from one counter shared by all services and records it
 * per class, so settle can tell whether a stopSelf call matched the latest start. Callers deliver
 * through start, which settles afterwards, and then read broadcasts.
 */
package com.norverex.djspongbob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the runner: delivers intents to the real services through
 * Robolectric's ServiceController, and in turn each intent that the app starts, runs the loopers
 * until all is quiet, destroys a service that stopped itself, and keeps the local broadcasts of the
 * actions it is given.
 */
final class ServiceHost {

    /**
     * Broadcasts in arrival order; only callers clear it.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
    /**
     * Shared by all services and never reset, so the first delivery gets id 1 and later ones count
     * on from there.
     */
    private int startId;

    ServiceHost(String... actions) {
        // a new application gets its own LocalBroadcastManager; AsyncTask work runs in turn
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each AsyncTask runs on the calling thread at once, so its work and results happen within
        // deliver or settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // The class is loaded by name with this class's loader; asSubclass throws if it is not
            // a Service.
            Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class);
            // create runs onCreate only once per controller, so later intents reuse the instance.
            controller = Robolectric.buildService(type, intent).create();
            running.put(name, controller);
        }
        return controller;
    }

    void deliver(Intent intent) {
        ServiceController<? extends Service> controller = controller(intent);
        // The id is counted up before use; e.g. the third delivery of a host gets id 3, recorded
        // for that service.
        lastStartIds.put(intent.getComponent().getClassName(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    /**
     * What a bound client gets: the service, created when it is not running, answers onBind.
     */
    IBinder bind(Intent intent) {
        // onBind is called directly and its binder returned, with no ServiceConnection involved.
        return controller(intent).get().onBind(intent);
    }

    <T extends Service> T service(Class<T> type) {
        // The service must be running; otherwise running.get returns null and this throws.
        return type.cast(running.get(type.getName()).get());
    }

    void stop(Class<? extends Service> type) {
        // The service must be running, since remove returns null otherwise.
        running.remove(type.getName()).destroy();
        settle();
    }

    void start(Intent... intents) {
        for (Intent intent : intents) {
            deliver(intent);
        }
        settle();
    }

    /**
     * Repeats until a pass finds no started intent, a main looper with nothing pending and no
     * service to destroy, because each of these can post more work or start more services.
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // One started intent is taken per pass; the others wait for the next passes.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            busy = next != null || !shadowOf(Looper.getMainLooper()).isIdle();
            if (next != null) {
                deliver(next);
            }
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                // A stopSelf only counts for the latest start: with ids 4 and 5 delivered,
                // stopSelf(4) keeps the service and stopSelf(5) ends it.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    it.remove();
                    entry.getValue().destroy();
                    // Destroying can post work or send broadcasts, so another pass runs.
                    busy = true;
                }
            }
        }
    }
}
