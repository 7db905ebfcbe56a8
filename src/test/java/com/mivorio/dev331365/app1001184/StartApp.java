package com.mivorio.dev331365.app1001184;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (README): plays the launcher's and the system's part under Robolectric. It starts the
 * stand-in server, finds the launcher entries through the PackageManager, opens each page that
 * compiles, runs the services the page starts and binds, prints the page's title and rows and
 * writes a PNG of its screen to target/start/. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final Map<Class<?>, Service> services = new HashMap<>();
    static final List<Intent> bindIntents = new ArrayList<>();
    static int startId;
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    static PausedExecutorService asyncTasks;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        File dir = new File("target/start");
        dir.mkdirs();
        PodcastHost.start();
        try {
            for (ResolveInfo entry : entries) {
                Class<? extends Activity> page;
                try {
                    page = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println("not built yet: " + entry.activityInfo.name);
                    continue;
                }
                Activity activity = open(page, new Intent(launcher).setClassName(app, page.getName())).get();
                System.out.println("== " + activity.getTitle());
                RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                    adapter.bindViewHolder(holder, i);
                    System.out.println("  " + (i + 1) + ". " + texts(holder.itemView));
                }
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File png = new File(dir, page.getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  screen: " + png);
            }
        } finally {
            closePages();
            PodcastHost.stop();
        }
    }

    /** Opens a page as the launcher does, with the player and cache services bound to it. */
    static ActivityController<? extends Activity> open(Class<? extends Activity> page, Intent intent)
            throws ClassNotFoundException {
        bindServices();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent).setup();
        opened.add(controller);
        drain();
        return controller;
    }

    /** Closes the pages still open, whose receivers would otherwise outlive a test. */
    static void closePages() {
        for (ActivityController<? extends Activity> controller : opened)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        opened.clear();
    }

    /** Binds the pages' services to instances of this application, as the system would. */
    static void bindServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (!services.isEmpty() && services.values().iterator().next().getApplication() != app)
            services.clear();
        bindIntents.clear();
        // The pages' AsyncTasks run when drain() runs them.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks = new PausedExecutorService());
        // Robolectric's MediaPlayer plays any source for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        bind(new Intent("com.mivorio.dev331365.app1001184.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    static void bind(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        bindIntents.add(intent);
    }

    static Service service(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Hands each started service its intent, as the system does, and runs the main looper until
     * it, the services' threads and the tasks have been quiet for half a second.
     */
    static void drain() {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBind(intent))
                    continue;
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quietSince = System.currentTimeMillis();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            if (asyncTasks != null && asyncTasks.runAll() > 0)
                quietSince = System.currentTimeMillis();
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (!shadowOf(looper).isIdle())
                    quietSince = System.currentTimeMillis();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Robolectric lists the intents of bindService among the started ones; the system does not start them. */
    static boolean isBind(Intent intent) {
        for (Intent bind : bindIntents)
            if (bind.filterEquals(intent))
                return true;
        return false;
    }

    /** What a tap on a service's foreground notification opens, null for nothing. */
    static Intent notificationTarget(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The list as the next frame lays it out. */
    static RecyclerView laidOut(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        return recycler;
    }

    /** The row shown on screen at a position, scrolled to, with the track it plays. */
    static View shownRow(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        return laidOut(recycler).findViewHolderForAdapterPosition(position).itemView;
    }

    /** How much a view draws: the sum of its pixels' alpha, less for a dimmed control. */
    static long ink(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        long ink = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                ink += Color.alpha(bitmap.getPixel(x, y));
        return ink;
    }

    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0)
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
