/*
 * The Android host's part for the app under Robolectric, which records what the app starts but
 * runs none of it: as Android's activity and service managers would, this starts the activities
 * and services the app asks for, keeps the back stack, hands results back, and runs the main
 * looper. Intents for other apps are only recorded (outside).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {

    /** Intents the app sent to other apps, oldest first */
    public static final List<Intent> outside = new ArrayList<Intent>();
    /** Every activity started, oldest first */
    public static final List<Activity> started = new ArrayList<Activity>();

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** For an activity started for a result: its caller and request code */
    private static final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
    /** The running services, each with its latest start id */
    private static final Map<ServiceController<? extends Service>, Integer> services = new IdentityHashMap<ServiceController<? extends Service>, Integer>();
    private static int startId;
    /** The application the state above belongs to; a new one (the next test) starts afresh */
    private static Application owner;
    /** Real time, in milliseconds, up to which the main looper's clock has been moved */
    private static long clock;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app's launcher activity as the home screen does, and returns the screen shown
     * once everything it started has run.
     */
    public static Activity launch() {
        app().startActivity(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        return settle();
    }

    /** The activity on top of the back stack, or null */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper and whatever the app started until nothing new is started, and returns
     * the activity on top. The looper's clock moves on with real time, as a device's does.
     */
    public static Activity settle() {
        if (owner != app()) {
            owner = app();
            stack.clear();
            callers.clear();
            services.clear();
            outside.clear();
            started.clear();
            clock = System.currentTimeMillis();
        }
        boolean busy = true;
        while (busy) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = Math.max(clock, now);
            busy = startActivities() | startServices() | finishActivities();
        }
        return top();
    }

    /** True while a service the app started has not yet stopped itself after its latest start */
    public static boolean servicesRunning() {
        settle();
        return !services.isEmpty();
    }

    /** Closes every screen, top first, as leaving the app does. */
    public static void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i == stack.size() - 1) {
                stack.get(i).pause();
            }
            stack.remove(i).stop().destroy();
        }
    }

    /** Settles until the app has nothing left running: no service, no download. */
    public static void quiet() {
        waitFor(() -> !servicesRunning() && !DownloadsProvider.busy());
    }

    /**
     * Settles until the condition holds, for at most 30 seconds of work on other threads.
     */
    public static Activity waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time; on top: " + top());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        return top();
    }

    private static Class<?> local(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName(), true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean startActivities() {
        // Robolectric hands the newest start first: they are taken all, then started oldest first.
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        Map<Intent, Integer> requestCodes = new IdentityHashMap<Intent, Integer>();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(app()).getNextStartedActivityForResult()) != null; ) {
            requestCodes.put(started.intent, started.requestCode);
        }
        for (Intent intent : intents) {
            Class<?> type = local(intent);
            if (type == null) {
                outside.add(intent);
                continue;
            }
            Activity caller = top();
            if (caller != null) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
            stack.add(controller);
            started.add(controller.get());
            Integer requestCode = requestCodes.get(intent);
            if (requestCode != null && requestCode >= 0 && caller != null) {
                callers.put(controller.get(), new Object[]{caller, requestCode});
            }
        }
        return !intents.isEmpty();
    }

    private static boolean finishActivities() {
        boolean finished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            finished = true;
            boolean wasTop = i == stack.size() - 1;
            if (wasTop) {
                controller.pause();
            }
            controller.stop().destroy();
            stack.remove(i);
            Object[] caller = callers.remove(activity);
            if (caller != null) {
                shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).resume();
            }
        }
        return finished;
    }

    /**
     * As Android does, a service started again while it runs gets the new start; it is destroyed
     * once it has stopped itself after its latest start.
     */
    @SuppressWarnings("unchecked")
    private static boolean startServices() {
        for (ServiceController<? extends Service> service : new ArrayList<ServiceController<? extends Service>>(services.keySet())) {
            int stopped = shadowOf(service.get()).getStopSelfId();
            if (shadowOf(service.get()).isStoppedBySelf() && (stopped == 0 || stopped == services.get(service))) {
                services.remove(service);
                service.destroy();
            }
        }
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            intents.add(0, intent);
        }
        for (Intent intent : intents) {
            Class<?> type = local(intent);
            if (type == null) {
                outside.add(intent);
                continue;
            }
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> service : services.keySet()) {
                if (service.get().getClass() == type) {
                    running = service;
                }
            }
            if (running == null) {
                running = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            }
            services.put(running, ++startId);
            running.withIntent(intent).startCommand(0, startId);
        }
        return !intents.isEmpty();
    }

    /**
     * Saves a picture of the activity's window as a PNG file.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
