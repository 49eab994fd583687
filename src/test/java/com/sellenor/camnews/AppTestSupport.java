package com.sellenor.camnews;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.sellenor.afriquelive.services.PlaybackService;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test helper: starts the back-end stand-in (stubs/standin) and plays the part of the system for
 * the app's services (Robolectric records startService calls but creates no service), then waits
 * for the app's background work.
 */
public final class AppTestSupport {
    private AppTestSupport() {}

    /**
     * One instance per service class, as the system keeps at most one running instance of a
     * service, so later start commands reach the same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset between tests, so every start command in the run gets a new, increasing id.
     */
    private static int startId;

    /** Starts the stand-in back end and makes the player service bindable, as the system would. */
    public static void startApp() {
        // Setting APP_LOG sends the app's log output to the console.
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        standin.BackendStandIn.start();
        // The last test's services end with its process, so none of their threads still posts to its screens.
        for (Service s : services.values()) {
            // A failure in one service's onDestroy must not stop the others from being destroyed
            // or this test from starting.
            try {
                s.onDestroy();
            } catch (RuntimeException e) {
            }
        }
        services.clear();
        // Each test is a new process: the settings singleton must not keep the last test's preferences.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.sellenor.afriquelive.config.Settings.class, "instance", null);
        // Nor the database helper the last test's database (each test has its own files).
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.sellenor.afriquelive.AfriqueliveDbFactory.class, "mInstance", null);
        // Nor the event bus the last test's subscribers and its main-thread poster.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        // Nor a player bound by the last test.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sellenor.afriquelive.BaseActivity.class,
                "isBound", new java.util.concurrent.atomic.AtomicBoolean(false));
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sellenor.afriquelive.BaseActivity.class, "mPlayer", null);
        // Nor the player the last test's screens listening to it.
        org.robolectric.util.ReflectionHelpers.setStaticField(PlaybackService.class, "HandlerList", null);
        Application app = RuntimeEnvironment.getApplication();
        // A device has an id; the app makes its user's e-mail from it when there is no account.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent bind = new Intent(app, PlaybackService.class);
        // Created through service(), so a later startService for the player reaches this same
        // bound instance.
        Service player = service(PlaybackService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PlaybackService.class), player.onBind(bind));
    }

    private static Service service(Class<?> cls, Intent intent) {
        Service s = services.get(cls);
        if (s == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> c = (Class<? extends Service>) cls;
            // As on a device, the start command follows onCreate with no other message between.
            s = Robolectric.buildService(c, intent).get();
            s.onCreate();
            services.put(cls, s);
        }
        return s;
    }

    /** Starts an activity as the system does: the services it starts in onCreate are up before it resumes. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Only onCreate runs here; the services it started get their start commands before onStart
        // and onResume.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        runStartedServices();
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Creates each service the app started (once) and hands it the start command. */
    public static void runStartedServices() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedService()) != null) {
            try {
                // Only explicit intents work: an intent with no component fails here with a
                // NullPointerException.
                service(Class.forName(i.getComponent().getClassName()), i).onStartCommand(i, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper (its clock going on with the real one) and the started services until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // Thirty seconds of real time; each pass idles the looper 50 ms and sleeps 50 ms, so about
        // 300 passes at most.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A null answer counts as false; an exception from the condition fails at once
                // instead of being retried.
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Ends an activity that finished itself, as the system does once the next one is shown: pause, stop, destroy. */
    public static void finished(Activity a) {
        // Checked first, so an activity that is still running is never torn down by mistake.
        if (!a.isFinishing()) fail(a.getClass().getSimpleName() + " has not finished");
        android.app.Instrumentation i = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnDestroy(a);
    }

    /** The launcher, then the main screen it hands over to, as a user starts the app. */
    public static com.sellenor.afriquelive.FragmentsController startMainScreen() {
        CountryActivity launcher = launch(CountryActivity.class, null);
        // peek leaves the hand-over intent queued for getNextStartedActivity below.
        waitFor("the launcher's hand-over", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        return launch(com.sellenor.afriquelive.FragmentsController.class, shadowOf(launcher).getNextStartedActivity());
    }

    /** The texts a view shows, its visible children's joined by " | " (icon-font glyphs left out). */
    public static String texts(android.view.View v) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (v.getVisibility() != android.view.View.VISIBLE) return "";
        // Private-use characters are icon-font glyphs; for example, a glyph followed by " Sport"
        // gives "Sport".
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString().replaceAll("\\p{Co}", "").trim();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = texts(((android.view.ViewGroup) v).getChildAt(i));
                // Empty texts are skipped, so children "A", "" and "B" give "A | B" with no empty
                // field.
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }
}
