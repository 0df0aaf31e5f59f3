package com.mellator.sytalin.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.provider.FirebaseInitProvider;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;

import backend.Backend;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host under Robolectric: starts it as Android would (the manifest's Firebase provider,
 * then the launcher intent), runs its main looper, follows the activities it starts, and reads
 * the screen a user would see.
 */
public final class App {
    private App() {}

    public static Application boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mellator.sytalin.common.firebaseinitprovider");
        Sdk.reset(app);
        return app;
    }

    /**
     * A device that registered earlier (the stand-in made its receiver) and that the test has given
     * a subscription a customer bought; the SDK took it as the app's login does.
     */
    public static Backend.Registration registerAndSubscribe() throws Exception {
        Application app = boot();
        Backend.Registration registration = Sdk.registerAsEarlier(app);
        Sdk.settle(Sytalin.subscribeWithKey(app, Sdk.newSubscription().id));
        return registration;
    }

    /** The signed-in app: a subscribed device whose account and phone steps are done, launched. */
    public static Activity signedIn() throws Exception {
        registerAndSubscribe();
        return launchSignedIn();
    }

    /** Launches a subscribed device whose account and phone steps are done. */
    public static Activity launchSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int key : new int[] {R.string.account_info_key, R.string.skip_email_validation_key, R.string.skip_phone_number_key}) {
            Utils.saveBooleanToPref(app, app.getString(key), true);
        }
        return launch();
    }

    /**
     * Subscribes the device; with an e-mail, the traveller's account (password "travel-safe-1") is
     * made, or, when an earlier test in this JVM made it, its owner signs in to it.
     */
    private static void subscribeWithAccount(Application app, Backend.Subscription subscription, String email, String group) throws Exception {
        Sdk.settle(Sytalin.subscribeWithKey(app, subscription.id));
        if (email != null && Sdk.settle(com.sytalin.sdk.pro.SytalinPro.createSubscriptionAccount(app, email, "travel-safe-1", group, "en")) != null) {
            Backend.get().clickEmailLink(email);
            Sdk.settle(com.sytalin.sdk.pro.SytalinPro.loginWithEmailAndPassword(app, email, "travel-safe-1"));
        }
    }

    /** Runs the main looper, with its delayed tasks, for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20); // real time too, for the SDK's requests to the stand-in
        }
    }

    /** Idles until the condition holds, for 20 s at most. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            idle(50);
        }
    }

    /** The controllers of the activities that start() made, for leaveAndReturn() and recreate(). */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.WeakHashMap<>();

    public static Activity start(Intent intent) throws Exception {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(controller.get(), controller);
        idle(300);
        return controller.get();
    }

    /** Starts the app from the manifest's launcher intent and follows it to the screen it comes to. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow(launcher);
    }

    /** Starts the next of the app's own activities that the given one started; other apps' intents are passed over. */
    public static Activity follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        until(() -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next[0] = started;
            return next[0] != null;
        });
        return start(next[0]);
    }

    /** The fragment shown in the container, once its transaction has run. */
    public static Fragment fragmentIn(Activity activity, int containerId) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(containerId);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the latest dialog shown, or "" when none was. */
    public static String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The visible texts under the view, one a line, indented by depth. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, "", out);
        return out.toString();
    }

    private static void texts(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    /** What a user sees: the activity, its fragments and the texts on screen. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                out.append(" > ").append(fragment.getClass().getSimpleName());
            }
        }
        return out.append('\n').append(texts(activity.getWindow().getDecorView())).toString();
    }

    /** A change a test makes to the subscription's data before the device subscribes. */
    public interface Shape { void apply(org.json.JSONObject data) throws Exception; }

    /**
     * The signed-in app of a traveller whose account the registration made (as the app's account
     * form does; or who signs in with it when it exists), on a subscription the test may shape
     * first (its data: settings, appfeatures...).
     */
    public static Activity signedInAs(String email, Shape shape) throws Exception {
        Application app = boot();
        Sdk.registerAsEarlier(app);
        Backend.Subscription subscription = Sdk.newSubscription();
        if (shape != null) shape.apply(subscription.data);
        subscribeWithAccount(app, subscription, email, "");
        return launchSignedIn();
    }

    /** Opens the More sheet from the right bar and taps the item with this label; returns the sheet. */
    public static androidx.fragment.app.DialogFragment more(Activity activity, String label) throws Exception {
        idle(1000); // the bar ignores taps within a second of the last one (or of the start)
        activity.findViewById(R.id.action_more).performClick();
        until(() -> ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.mellator.sytalin.common.fragment.MoreFragment && f.isAdded() && !f.getChildFragmentManager().getFragments().isEmpty()));
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof com.mellator.sytalin.common.fragment.MoreFragment && f.isAdded()).findFirst().get();
        for (Fragment page : sheet.getChildFragmentManager().getFragments()) {
            android.widget.GridView grid = page.getView().findViewById(R.id.gridView);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View item = grid.getAdapter().getView(i, null, grid);
                if (label.equals(((TextView) item.findViewById(R.id.feature_name)).getText().toString())) {
                    grid.performItemClick(item, i, i);
                    idle(500);
                    return sheet;
                }
            }
        }
        throw new AssertionError("no item " + label + " in the More sheet");
    }

    /**
     * The device is at this place: location permission granted and a fix from its providers. (Under
     * Robolectric each context has its own LocationManager; this one is the application's.)
     */
    public static void at(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /** The visible text view under root that shows this text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row (of a RecyclerView or a ListView) that shows this text. */
    public static void tap(View root, String text) throws Exception {
        View row = find(root, text);
        if (row == null) throw new AssertionError("no row " + text + " in\n" + texts(root));
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView || row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
        } else {
            row.performClick();
        }
        idle(300);
    }

    /** A push with this data arrives; the user taps its notification: the screen it opens. */
    public static Activity push(java.util.Map<String, String> data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        java.util.List<android.app.Notification> before = shadowOf(manager).getAllNotifications();
        Robolectric.buildService(com.mellator.sytalin.common.services.FirebaseMessage.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("app@fcm").setData(data).build());
        idle(300);
        // The notification list is not in posting order: the one this push posted is the one not there before.
        android.app.Notification posted = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> before.stream().noneMatch(b -> b == n)).findFirst().get();
        Activity launcher = start(shadowOf(posted.contentIntent).getSavedIntent());
        return follow(launcher);
    }

    /** The receiver key the stand-in gave this device. */
    public static String receiverKey() throws Exception {
        java.lang.reflect.Method key = Class.forName("com.sytalin.sdk.Preferences").getDeclaredMethod("getReceiverKey", android.content.Context.class);
        key.setAccessible(true);
        return (String) key.invoke(null, RuntimeEnvironment.getApplication());
    }

    /** The device may use its location, as after the user granted it. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Runs the background work the app left with the job scheduler, as Android would; given a place,
     * the GPS reports three fixes there. Returns when the phone status reached the stand-in.
     */
    public static void runBackgroundWork(double... place) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.job.JobScheduler jobs = app.getSystemService(android.app.job.JobScheduler.class);
        // JobIntentService keeps, for the life of the JVM, the scheduler of the first application that enqueued work.
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        Object enqueuer = ((java.util.Map<?, ?>) enqueuers.get(null)).get(new android.content.ComponentName(app, com.sytalin.sdk.BackgroundIntent.class));
        if (enqueuer != null) {
            java.lang.reflect.Field scheduler = enqueuer.getClass().getDeclaredField("mJobScheduler");
            scheduler.setAccessible(true);
            jobs = (android.app.job.JobScheduler) scheduler.get(enqueuer);
        }
        if (jobs.getPendingJob(1000) == null) throw new AssertionError("no background work pending");
        jobs.cancel(1000);
        for (String name : new String[] {"previousLocation", "bestLocation"}) { // the speed filter's memory of other tests
            java.lang.reflect.Field field = com.sytalin.sdk.BackgroundIntent.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        String key = receiverKey();
        int reports = Backend.get().calls(key, "setPhoneStatus");
        java.lang.reflect.Method work = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(com.sytalin.sdk.BackgroundIntent.class).create().get(), new Intent());
        idle(500); // the fused location client fails, and the SDK turns to the GPS
        for (int i = 0; place.length == 2 && i < 3; i++) {
            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(place[0]);
            fix.setLongitude(place[1]);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
            idle(200);
        }
        until(() -> Backend.get().calls(key, "setPhoneStatus") > reports);
        idle(500);
    }

    /** Taps row i of a list. */
    public static void clickRow(androidx.recyclerview.widget.RecyclerView list, int i) throws InterruptedException {
        list.scrollToPosition(i);
        idle(100);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle(300);
    }

    /** A button (DialogInterface.BUTTON_POSITIVE...) of an alert dialog, the framework's or AppCompat's. */
    public static View button(Dialog dialog, int which) {
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of an alert dialog. */
    public static void press(Dialog dialog, int which) throws InterruptedException {
        button(dialog, which).performClick();
        idle(300);
    }

    /**
     * Like signedIn(), subscribed to the given subscription; with an e-mail, the traveller's account
     * (password "travel-safe-1") was made, or signed in to, through the SDK before.
     */
    public static Activity signedIn(Backend.Subscription subscription, String email) throws Exception {
        Application app = boot();
        Sdk.registerAsEarlier(app);
        subscribeWithAccount(app, subscription, email, "grp-staff");
        return launchSignedIn();
    }

    /** The user leaves the app and comes back to this activity. */
    public static void leaveAndReturn(Activity activity) throws InterruptedException {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = controllers.get(activity);
        controller.pause().stop();
        idle(1000);
        controller.restart().resume();
        idle(300);
    }

    /** The screen turns, or Android restores the app it had stopped: the activity is made anew from its saved state. */
    public static Activity recreate(Activity activity) throws InterruptedException {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = controllers.get(activity);
        Activity again = controller.recreate().get();
        controllers.put(again, controller);
        idle(1000);
        return again;
    }

    /** From here the SDK's requests wait, as on a slow network, until answer() lets them out. */
    public static java.util.List<Runnable> slowNetwork() {
        java.util.List<Runnable> held = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * The held requests, and the ones after them, go out, and their answers arrive. An exception
     * that no thread catches fails the test, as Android ends the app for it.
     */
    public static void answer(java.util.List<Runnable> held) throws InterruptedException {
        java.util.List<Throwable> crashes = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            held.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
            idle(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
    }

    /**
     * The user pulls the list down to refresh it. (Robolectric draws no frames, so the layout's
     * spinner animation never ends; the listener it would call at its end is called here.)
     */
    public static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(1500);
    }

    /**
     * A finger's tap on the middle of the view, sent through its window as Android would; fails
     * when the view is 0 px, off its window, or when the tap would reach another view.
     */
    public static void touch(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
        View root = view.getRootView();
        View reached = reached(root, x, y);
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        if (view.getWidth() == 0 || view.getHeight() == 0) throw new AssertionError(name + " is 0 px");
        if (x >= root.getWidth() || y >= root.getHeight()) throw new AssertionError(name + " is off the screen at " + x + "," + y);
        if (!within(reached, view) && !within(view, reached)) throw new AssertionError(name + " is covered by " + reached);
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** The view that takes a touch at this point of the window: the topmost clickable one, inside its parents' bounds. */
    private static View reached(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = reached(((ViewGroup) view).getChildAt(i), x, y);
            if (child != null) return child;
        }
        return view.isClickable() ? view : null;
    }

    private static boolean within(View view, View ancestor) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) if (view == ancestor) return true;
        return false;
    }
}
