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
import android.app.IntentService;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {

    /** Intents the app sent to other apps, oldest first */
    public static final List<Intent> outside = new ArrayList<Intent>();

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** For an activity started for a result: its caller and request code */
    private static final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    private static int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app's launcher activity as the home screen does, and returns the screen shown
     * once everything it started has run.
     */
    public static Activity launch() {
        stack.clear();
        callers.clear();
        outside.clear();
        app().startActivity(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        return settle();
    }

    /** The activity on top of the back stack, or null */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper and whatever the app started until nothing new is started, and returns
     * the activity on top.
     */
    public static Activity settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = startActivities() | startServices() | finishActivities();
        }
        return top();
    }

    /**
     * Settles until the condition holds, for at most 15 seconds of work on other threads.
     */
    public static Activity waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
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
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            started = true;
            ShadowActivity.IntentForResult forResult = shadowOf(app()).peekNextStartedActivityForResult();
            Integer requestCode = null;
            if (forResult != null && forResult.intent == intent) {
                shadowOf(app()).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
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
            if (requestCode != null && caller != null) {
                callers.put(controller.get(), new Object[]{caller, requestCode});
            }
        }
        return started;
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

    @SuppressWarnings("unchecked")
    private static boolean startServices() {
        boolean started = false;
        for (int i = services.size() - 1; i >= 0; i--) {
            if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
                services.remove(i).destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started = true;
            Class<?> type = local(intent);
            if (type == null) {
                outside.add(intent);
                continue;
            }
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass() == type && !(service.get() instanceof IntentService)) {
                    running = service;
                }
            }
            if (running == null) {
                running = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                services.add(running);
            }
            running.withIntent(intent).startCommand(0, ++startId);
        }
        return started;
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
