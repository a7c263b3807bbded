/*
 * Host stand-in: does Android's part for the app under Robolectric. It starts the backend
 * stand-in and the device's key store and trust, launches the manifest's launcher activity in the
 * app's own Application, runs the main looper as time passes, follows every activity that the app
 * starts (creating it, or handing the intent to onNewIntent as its launch mode says), delivers
 * activity results, ends finished activities, hands a crash to ACRA as the process's uncaught
 * exception handler would, runs ACRA's scheduled send job, and can print each screen reached.
 */
package de.telrotra.mv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import androidx.test.platform.app.InstrumentationRegistry;

import org.acra.ACRA;
import org.acra.config.CoreConfiguration;
import org.acra.sender.SendingConductor;
import org.acra.util.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

public final class AppHost {
    private static final long STEP_MS = 10;
    private static final String ACRA_SEND_JOB = "org.acra.sender.JobSenderService";
    private static final Method NEXT_STARTED = nextStartedMethod();
    private static BackendStandIn backend;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> tasks = new ArrayList<>();
    private final Map<Activity, Activity> resultTargets = new HashMap<>();
    private final Map<Activity, Intent> resultRequests = new HashMap<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Consumer<String> out;
    private String lastScreen = "";

    /** out receives each screen reached; null prints nothing. */
    public AppHost(Consumer<String> out) {
        this.out = out;
    }

    /** Every start is logged by the shadow instrumentation, with its request code (-1 without a result). */
    private static Method nextStartedMethod() {
        try {
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            return next;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend stand-in, started once for the run, and the device parts that go with it. */
    public static synchronized BackendStandIn backend() throws Exception {
        if (backend == null) {
            backend = new BackendStandIn("/services/crashreports");
            backend.start();
            Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        } else {
            backend.reset();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trustingContext().getSocketFactory());
        AndroidKeyStoreProvider.install();
        return backend;
    }

    /** Starts the launcher activity with a launcher intent, with an optional launchUrl extra. */
    public Activity launch(String launchUrl) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launchUrl != null) {
            intent.putExtra("launchUrl", launchUrl);
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
        return top();
    }

    /** The activity in front, or null. */
    public Activity top() {
        return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).get();
    }

    /** The intents for other apps (such as the store page) that the app started. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /** The user leaves the app and comes back: the activity in front pauses and resumes. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> front = tasks.get(tasks.size() - 1);
        front.pause().stop();
        front.restart().start().resume();
        step();
    }

    /** The device turns: the activity in front is created again from its saved state. */
    public void rotate() {
        ActivityController<? extends Activity> front = tasks.get(tasks.size() - 1);
        Activity old = front.get();
        front.recreate();
        Activity now = front.get();
        if (resultTargets.containsKey(old)) {
            resultTargets.put(now, resultTargets.remove(old));
            resultRequests.put(now, resultRequests.remove(old));
        }
        resultTargets.replaceAll((started, target) -> target == old ? now : target);
        step();
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMs + " ms; " + screen());
            }
            step();
        }
    }

    /** Runs the app until an activity of the given class is in front. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntilShown(Class<T> type, long timeoutMs) {
        runUntil(() -> type.isInstance(top()) && !top().isFinishing(), timeoutMs);
        return (T) top();
    }

    /** Runs the app until its screen has not changed for quietMs: it waits for the user. */
    public void runUntilQuiet(long quietMs, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        String screen = screen();
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() - since < quietMs && System.currentTimeMillis() < end) {
            step();
            String now = screen();
            if (!now.equals(screen)) {
                screen = now;
                since = System.currentTimeMillis();
            }
        }
    }

    /** Lets time pass on the main looper at once, as when the user waits. */
    public void advance(Duration duration) {
        step(duration);
    }

    /** One slice of time: the main looper's due work, started activities, finished ones, jobs. */
    public void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        step(Duration.ofMillis(STEP_MS));
    }

    private void step(Duration elapsed) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(elapsed);
            followStartedActivities();
            endFinishedActivities();
            runAcraSendJobs();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException | Error e) {
            crash(e);
        }
        if (out != null) {
            String screen = screen();
            if (!screen.equals(lastScreen)) {
                out.accept(screen);
            }
            lastScreen = screen;
        }
    }

    /** What the process's uncaught exception handler does: ACRA reports, the process ends. */
    private void crash(Throwable e) {
        List<ActivityController<? extends Activity>> running = new ArrayList<>(tasks);
        ACRA.getErrorReporter().handleException(e);
        for (ActivityController<? extends Activity> controller : running) {
            end(controller);
        }
    }

    private void followStartedActivities() throws ReflectiveOperationException {
        ShadowInstrumentation instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
        ShadowActivity.IntentForResult started;
        while ((started = (ShadowActivity.IntentForResult) NEXT_STARTED.invoke(instrumentation)) != null) {
            start(started.intent, started.requestCode);
        }
    }

    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
            : intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            if (out != null) {
                out.accept("(outside the app) " + intent.getAction() + " " + intent.getData());
            }
            return;
        }
        Activity caller = top();
        ActivityInfo info;
        Class<? extends Activity> type;
        try {
            info = app.getPackageManager().getActivityInfo(component, 0);
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("not an activity of the manifest: " + component, e);
        }
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> controller : tasks) {
            if (type.isInstance(controller.get()) && !controller.get().isFinishing()) {
                existing = controller;
            }
        }
        boolean reuse = existing != null
            && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
            || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
            || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
            || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing.get() == caller));
        if (reuse) {
            tasks.remove(existing);
            if (caller != null && caller != existing.get()) {
                pause(tasks.get(tasks.size() - 1));
            }
            tasks.add(existing);
            existing.newIntent(intent);
            if (caller != existing.get()) {
                existing.resume();
            }
            return;
        }
        if (caller != null && !caller.isFinishing()) {
            pause(tasks.get(tasks.size() - 1));
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        tasks.add(controller);
        if (requestCode >= 0 && caller != null) {
            resultTargets.put(controller.get(), caller);
            resultRequests.put(controller.get(), intent);
        }
        controller.setup();
    }

    private static void pause(ActivityController<? extends Activity> controller) {
        if (!controller.get().isFinishing()) {
            controller.pause();
        }
    }

    private void endFinishedActivities() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(tasks)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller.get() == top();
                end(controller);
                Activity target = resultTargets.remove(controller.get());
                Intent request = resultRequests.remove(controller.get());
                if (target != null && !target.isDestroyed()) {
                    shadowOf(target).receiveResult(request, shadowOf(controller.get()).getResultCode(),
                        shadowOf(controller.get()).getResultIntent());
                }
                Activity next = top();
                if (wasTop && next != null && !next.isFinishing()) {
                    tasks.get(tasks.size() - 1).resume();
                }
            }
        }
    }

    private void end(ActivityController<? extends Activity> controller) {
        tasks.remove(controller);
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
            controller.pause().stop().destroy();
        }
    }

    /** ACRA schedules the sending of approved reports as a job; Android would run it. */
    private void runAcraSendJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(ACRA_SEND_JOB)) {
                continue;
            }
            scheduler.cancel(job.getId());
            PersistableBundle extras = job.getExtras();
            CoreConfiguration config = IOUtils.INSTANCE.deserialize(CoreConfiguration.class, extras.getString("acraConfig"));
            Bundle bundle = new Bundle();
            bundle.putAll(extras);
            new SendingConductor(app, config).sendReports(false, bundle);
        }
    }

    /** The activity in front with the texts it shows, and each dialog with its title and buttons. */
    public String screen() {
        StringBuilder screen = new StringBuilder();
        Activity top = top();
        if (top != null) {
            screen.append("screen: ").append(top.getClass().getSimpleName());
            texts(top.getWindow().getDecorView(), screen);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            screen.append("\n  dialog: ").append(dialog.getClass().getSimpleName());
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                if (title != null && title.length() > 0) {
                    screen.append(" \"").append(title).append('"');
                }
            }
            if (dialog.getWindow() != null) {
                texts(dialog.getWindow().getDecorView(), screen);
            }
        }
        return screen.toString();
    }

    /** The page that loadData gives a web view: base64 decoded, else read as a URL (percent escapes, fragment). */
    public static String loadedPage(WebView web) {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        if ("base64".equals(data.encoding)) {
            return new String(Base64.getDecoder().decode(data.data), StandardCharsets.UTF_8);
        }
        String escaped = data.data.split("#")[0].replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        return URLDecoder.decode(escaped, StandardCharsets.UTF_8);
    }

    private static void texts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? view.getClass().getSimpleName().replace("AppCompat", "") : "text";
            screen.append("\n    ").append(kind).append(": ").append(((TextView) view).getText());
            if (view instanceof Button && !view.isEnabled()) {
                screen.append(" (disabled)");
            }
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null) {
                screen.append("\n    web view: ").append(url);
            } else if (shadowOf(web).getLastLoadData() != null) {
                screen.append("\n    web view: ").append(loadedPage(web));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), screen);
            }
        }
    }
}
