package com.MivaZo.SmoothJazz;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.content.res.AssetFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host part of the tests and the start command: does under Robolectric what a device does for
 * the app. Started services are created and handed their intents (an IntentService's worker is
 * let finish), bound services hand their own binder to the client, AsyncTasks and the main looper
 * run, and the media player and tag reader find the media a device would find. Only the app's own
 * classes are created.
 */
final class Device {
    /** The sample asset, as the app ships it, and the data source the app's player opens for it. */
    static final String ASSET_NAME = "Audio69755/smooth_evening.wav";
    final DataSource asset;
    /** The sample asset plays for two seconds; anything else for three minutes. */
    static final int ASSET_DURATION = 2000;
    static final int OTHER_DURATION = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService background = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /** Robolectric lists a bind among the started services: these intents are only ever bound. */
    private final List<Intent> bindOnly = new ArrayList<>();

    Device() {
        // Each test's app has its own local broadcasts, as a fresh process would.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A file descriptor is known by the file it opens and the offset in it, as a tag reader
        // sees the file (an asset is a part of the app's package).
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
        asset = assetSource(ASSET_NAME);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(asset) ? ASSET_DURATION : OTHER_DURATION, 0));
        // The services the screen binds exist before it binds, each handing out its own binder.
        bindOnly.add(new Intent("com.MivaZo.SmoothJazz.audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        bindable(bindOnly.get(0), new Intent("com.MivaZo.SmoothJazz.audio.action.PLAY", null, app, AudioService.class));
        bindable(bindOnly.get(1));
    }

    private void bindable(Intent... intents) {
        Service service = create(intents[0]);
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent : intents) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    private Service create(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }

    /** The data source of an asset, as the app opens it. */
    DataSource assetSource(String name) {
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the title tag that the tag reader finds in a data source. */
    static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    ActivityController<Audio69755> launch(Intent intent) {
        ActivityController<Audio69755> controller = Robolectric.buildActivity(Audio69755.class, intent).setup();
        settle();
        return controller;
    }

    ActivityController<Audio69755> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs what is due: posted work, local broadcasts, started services and AsyncTasks. */
    void settle() {
        for (int pass = 0; pass < 100; pass++) {
            shadowMainLooper().idle();
            boolean busy = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly.stream().noneMatch(next::filterEquals)) {
                    deliver(next);
                }
                busy = true;
            }
            if (background.hasQueuedTasks()) {
                background.runAll();
                busy = true;
            }
            if (!busy) {
                shadowMainLooper().idle();
                return;
            }
        }
    }

    /** Settles until the condition holds, for work on threads of the app's own (ten seconds at most). */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    private void deliver(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = services.get(cls);
        if (service == null) {
            service = create(intent);
        }
        int startId = startIds.merge(cls, 1, Integer::sum);
        service.onStartCommand(intent, 0, startId);
        if (service instanceof IntentService) {
            shadowOf(worker((IntentService) service)).idle();
        }
        // A service that stopped itself after its last start is destroyed, unless a client binds it.
        boolean bound = cls == AudioService.class || cls == AudioCacheService.class;
        if (!bound && shadowOf(service).isStoppedBySelf()
                && (shadowOf(service).getStopSelfId() == startId || shadowOf(service).getStopSelfId() == -1)) {
            service.onDestroy();
            services.remove(cls);
        }
    }

    static Looper worker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }
}
