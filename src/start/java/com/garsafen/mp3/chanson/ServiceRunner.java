/*
 * Holds one ServiceController per service class, shared by binding, starting and settling, and
 * keeps it until an IntentService is destroyed. Create the runner before the app first binds or
 * runs an AsyncTask: the constructor installs the binders and routes AsyncTasks to a private
 * executor, which is how run() can tell that background work is left. Tests call settle() after
 * any step that may start a service, post to a looper or launch a task.
 */
package com.garsafen.mp3.chanson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out, and no more: the bound services exist and
 * hand bindService their own onBind binder; each startService intent goes to its service (created
 * on the first one) through onStartCommand, and an IntentService that stopped itself is destroyed.
 * settle() repeats this, with the loopers and AsyncTasks run, until nothing is left to do.
 */
public final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so repeated starts of one service reuse the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * With a core size of 0 and an unbounded queue, tasks wait in the queue instead of spreading
     * over four threads, and an idle worker ends after one second.
     */
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(0, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Shared by all services and incremented before use, so start ids begin at 1 and never repeat
     * within one runner.
     */
    private int startId;

    /**
     * Robolectric hands a binder to bindService by the intent's action and component: these are
     * the bind intents the app uses.
     */
    private static final String[][] BIND_ACTIONS = {
        {"com.garsafen.mp3.chanson.AudioService", "com.garsafen.mp3.chanson.audio.action.START", "com.garsafen.mp3.chanson.audio.action.PLAY"},
        {"com.garsafen.mp3.chanson.AudioCacheService", "com.garsafen.mp3.chanson.AudioCache.action.START"},
    };

    public ServiceRunner() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        for (String[] bind : BIND_ACTIONS) {
            Class<?> type = Class.forName(bind[0]);
            Service service = service(type.asSubclass(Service.class));
            ComponentName component = new ComponentName(app, type);
            // Index 0 is the class name. Each further entry is an action registered together with
            // the explicit component, so only an intent with exactly that action and component
            // receives this binder.
            for (int i = 1; i < bind.length; i++) {
                Intent intent = new Intent(bind[i]).setComponent(component);
                // onBind runs here once per action, before the app binds, and the binder it
                // returns is the one bindService hands over later.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            }
        }
    }

    /**
     * The running service of this class, created now if it is not yet.
     */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        // The service is built and created only on first use. The checked ClassNotFoundException
        // is wrapped because the lambda cannot throw it.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Hands every started intent to its service and runs the loopers and tasks, until a few passes
     * in a row find nothing to do.
     */
    public void settle() {
        run(null, 10000);
    }

    /**
     * As settle(), but keeps going until done holds; false if it still does not after timeoutMs.
     */
    public boolean settleUntil(BooleanSupplier done, long timeoutMs) {
        return run(done, timeoutMs);
    }

    private boolean run(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline: with a 10 ms sleep per pass, a 10000 ms limit allows at most
        // about a thousand passes.
        long end = System.currentTimeMillis() + timeoutMs;
        // Counts passes in a row that found nothing busy. Without a done condition, five such
        // passes, at least about 50 ms, end the run.
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            // Background loopers (an IntentService's worker) run on their own threads: a busy one
            // is waited for, not blocked on, so that a test can act while it works.
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle();
            }
            // As Android does, an IntentService that has stopped itself, its queue done, is destroyed.
            services.values().removeIf(controller -> controller.get() instanceof IntentService
                    && shadowOf(controller.get()).isStoppedBySelf()
                    && shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).isIdle()
                    && controller.destroy() != null);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            busy |= !main.isIdle();
            main.idle();
            Intent intent;
            // getNextStartedService removes the intent it returns, so the loop drains the queue;
            // each intent's component picks or creates its service.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            // A done condition ends the run as soon as it holds, even if work is still busy.
            if (done != null ? done.getAsBoolean() : quiet >= 5) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it, then reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
