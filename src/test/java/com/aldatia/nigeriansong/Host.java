package com.aldatia.nigeriansong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves out: one live instance of each service,
 * the bound services' real binders, every started intent handed to its service, the main looper
 * run so that broadcasts from worker threads arrive, and a duration for each media source.
 */
final class Host {
    static final int DURATION = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /* Every started intent handed to its service, in order. */
    final List<Intent> handed = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // A new process: the receivers of an earlier test's screens are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        bindable(AudioService.class, "com.aldatia.nigeriansong.audio.action.START",
                "com.aldatia.nigeriansong.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.aldatia.nigeriansong.AudioCache.action.START");
    }

    /**
     * The one live instance of the service, created on first use.
     */
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type.getName());
        if (null == service) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /**
     * Binding the service with any of these actions connects to its live instance.
     */
    void bindable(Class<? extends Service> type, String... actions) {
        final Service service = service(type);
        for (String action : actions) {
            final Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Binds the port that the shipped playlist names (8765), waiting while another run on this
     * machine holds it.
     */
    static <T> T onPlaylistPort(Callable<T> bind) throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(250)) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /**
     * Chooses the context menu item of the group on the row, as the row's menu hands it on.
     */
    static boolean chooseContextItem(Activity activity, int group, int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /**
     * Runs the main looper and hands started intents to their services until done holds, or
     * fails after ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not get there in time");
            step();
        }
    }

    /**
     * Runs until nothing has happened for half a second.
     */
    void settle() {
        int quiet = 0;
        while (quiet < 25)
            quiet = step() ? 0 : quiet + 1;
    }

    /**
     * One round: true when a service got an intent or the main looper had work.
     */
    boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); busy = true) {
            try {
                final Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                handed.add(intent);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!busy) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }
}
