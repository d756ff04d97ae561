package com.fenrolio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.fenrolio.android.main.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubhost.AndroidKeyStoreProvider;
import stubserver.StubServer;

/** What the host does for a run or a test: the replacement server, starting screens, reading them. */
public final class Host {
    private static StubServer server;

    private Host() {
    }

    /**
     * Starts the replacement server afresh from its default data file on 127.0.0.1:18080, where
     * R.string.Connection_BaseUrl points (each test starts with a new app and a new server).
     */
    public static synchronized StubServer startServer() {
        // Test classes with other configurations run in other Robolectric sandboxes, each with
        // its own copy of this class: the running server is found through the JVM's properties.
        Object running = System.getProperties().get(RUNNING_SERVER);
        try {
            if (running != null) {
                running.getClass().getMethod("stop").invoke(running);
            }
            server = StubServer.start(StubServer.DEFAULT_PORT, null);
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        System.getProperties().put(RUNNING_SERVER, server);
        return server;
    }

    private static final String RUNNING_SERVER = "stubserver.running";

    public static StubServer server() {
        return server;
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();
    private static final List<ActivityController<?>> paused = new ArrayList<>();
    private static Application launchedApp;

    /** Starts the activity in front, pausing the one that was in front first, as the system does. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        closeFinished();
        if (!launched.isEmpty() && !paused.contains(launched.get(launched.size() - 1))) {
            paused.add(launched.get(launched.size() - 1).pause());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** The controller that started the activity, to recreate it as a rotation does. */
    public static ActivityController<?> controllerOf(Activity activity) {
        return launched.stream().filter(c -> c.get() == activity).findFirst().orElseThrow();
    }

    /**
     * Takes the launched activities that have finished through onPause (unless already paused),
     * onStop and onDestroy, as the system does after finish() (Robolectric leaves them alive,
     * still receiving broadcasts), and resumes the one left in front unless another is starting.
     */
    public static void closeFinishedActivities() {
        closeFinished();
        if (!launched.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
                && paused.remove(launched.get(launched.size() - 1))) {
            launched.get(launched.size() - 1).resume();
        }
    }

    private static void closeFinished() {
        if (launchedApp != RuntimeEnvironment.getApplication()) {
            launched.clear();
            paused.clear();
            launchedApp = RuntimeEnvironment.getApplication();
        }
        for (ActivityController<?> controller : new ArrayList<>(launched)) {
            if (controller.get().isFinishing()) {
                launched.remove(controller);
                paused.remove(controller);
                if (!controller.get().isDestroyed()) {
                    controller.close();
                }
            }
        }
    }

    /** Starts the screen the app last asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity followStartedActivity() throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(type, next).get();
    }

    /** The launcher intent, as the home screen starts the app. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenrolio.android", MainActivity.class.getName());
    }

    /**
     * What the device has before the app starts: its own ANDROID_ID, an empty key store, and what
     * the manifest's start-up providers set up (FirebaseApp, with data collection off; WorkManager
     * and the other androidx initialisers), which Robolectric does not run. Statics left from an
     * earlier test's application are cleared first, as a fresh process would have them.
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        }
        AndroidKeyStoreProvider.install();
        // Its storage: 16 GB with 8 GB free (Robolectric's StatFs reports no space unless told).
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        // An earlier test's foreground sync timer would keep syncing for its application, and the
        // initial-sync flags it left would let syncs pass the initial-sync gate or show progress.
        PMDActivity.fireActivityPaused();
        com.fenrolio.android.common.PMDSyncUtils.isInitialSync = false;
        ReflectionHelpers.setStaticField(com.fenrolio.android.common.PMDSyncUtils.class, "currentSyncRequest", null);
        ReflectionHelpers.setStaticField(com.fenrolio.android.common.PMDSyncUtils.class, "userInfo", null);
        Object preferences = ReflectionHelpers.getStaticField(com.fenrolio.android.data.UserPreferencesManager.class, "preferencesAccessor");
        if (preferences != null && ReflectionHelpers.getField(preferences, "prefs") != com.fenrolio.android.data.UserPreferencesManager.getBackingSharedPreferences(app)) {
            ReflectionHelpers.setStaticField(com.fenrolio.android.data.UserPreferencesManager.class, "preferencesAccessor", null);
        }
        // The database, opened in an earlier test's application files, is this device's own.
        com.fenrolio.android.database.DatabaseAdapter db = ReflectionHelpers.getStaticField(com.fenrolio.android.database.DatabaseAdapter.class, "instance");
        if (db != null && db.getContext().getApplicationContext() != app) {
            db.close();
            ReflectionHelpers.setStaticField(com.fenrolio.android.database.DatabaseAdapter.class, "instance", null);
            ReflectionHelpers.setStaticField(com.fenrolio.android.database.DatabaseHelper.class, "singleton", null);
        }
        ReflectionHelpers.setStaticField(PMDActivity.class, "isInitialSyncCompleted", false);
        // The census filters and sort order an earlier test chose, held with its preferences.
        ReflectionHelpers.setStaticField(com.fenrolio.android.singletons.Singletons.class, "censusSettings", null);
        // The user's profile as an earlier test's database helper (reset above) saw it, which
        // decides the nav bar's tabs.
        ReflectionHelpers.setStaticField(com.fenrolio.android.singletons.Singletons.class, "userProfileManager", null);
        // UI preferences (the new-feature page's address among them) held for an earlier test's application.
        ReflectionHelpers.setStaticField(com.fenrolio.android.singletons.Singletons.class, "uiPrefs", null);
        ReflectionHelpers.setStaticField(com.fenrolio.android.sync.SyncNowReceiver.class, "isInitialSyncCompleted", false);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // There is no Firebase backend to report to.
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // The app runs in the process named after its package (Robolectric leaves the name null),
        // and WorkManager runs work only there.
        app.getApplicationInfo().processName = app.getPackageName();
        // FileProvider keeps the roots it resolved, in an earlier test's temporary directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // androidx.startup remembers the initialisers it ran (for an earlier test's application).
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    /** The runtime permissions the telehealth onboarding asks for after sign-in. */
    public static final String[] ONBOARDING_PERMISSIONS = {
            android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Signs in as the user (password "secret" in stubs/data/practice.json) the way the user does
     * on a fresh install: the launcher, the username and password form of InitialSyncScreen, the
     * initial sync against the replacement server (started here if no test started one), and
     * MainActivity, which is returned signed in (its census loads in the background: use runUntil).
     * The device has already granted ONBOARDING_PERMISSIONS, so no onboarding screen follows.
     */
    public static MainActivity signIn(String username) {
        return signIn(username, true);
    }

    public static MainActivity signIn(String username, boolean grantOnboardingPermissions) {
        if (server == null) {
            startServer();
        }
        prepareDevice();
        if (grantOnboardingPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ONBOARDING_PERMISSIONS);
        }
        launch(MainActivity.class, launcherIntent());
        Activity first = awaitActivity(InitialSyncEnterPhoneNumberScreen.class);
        InitialSyncScreen.newIntent(first).startActivity(first);
        Activity form = awaitActivity(InitialSyncScreen.class);
        ((TextView) form.findViewById(R.id.usernameTextbox)).setText(username);
        ((TextView) form.findViewById(R.id.passwordTextbox)).setText("secret");
        form.findViewById(R.id.buttonStartInitialSync).performClick();
        if (!runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000)) {
            throw new AssertionError("No sign-in: " + texts(form.getWindow().getDecorView()));
        }
        return awaitActivity(MainActivity.class);
    }

    /**
     * Answers the activity's last runtime-permission request as the user would in the system's
     * dialog (granting or denying all it asked for), and delivers the result as the system does
     * (Activity.dispatchRequestPermissionsResult, which also ends the pending request). Returns
     * the permissions that were asked for.
     */
    public static String[] answerPermissionRequest(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " asked for no permission");
        }
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        ShadowLooper.idleMainLooper();
        return permissions;
    }

    /**
     * Waits (runUntil, up to 30 s) for the app to start its next screen, checks that it is of the
     * type, and starts it as the system would.
     */
    public static <T extends Activity> T awaitActivity(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(app).peekNextStartedActivity();
        String started = next == null ? "nothing" : String.valueOf(next.getComponent());
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("Expected " + type.getSimpleName() + " to start; the app started " + started);
        }
        try {
            return type.cast(followStartedActivity());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Until the condition holds (true) or timeoutMs pass (false): runs the main looper's due tasks
     * and the services the app has started, as the device would.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            closeFinishedActivities();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final Map<String, Service> runningServices = new HashMap<>();
    private static Application runningServicesApp;
    private static int startId;

    /**
     * Runs the services the app has started (startService, startForegroundService, and
     * JobIntentService work, which stubhost.ShadowJobIntentService hands over as a started
     * service), as the system would, until none is pending: an IntentService or JobIntentService
     * handles each intent on a worker thread while the main looper keeps running, then is
     * destroyed; any other service is created once and gets onStartCommand. Returns how many
     * intents were run.
     */
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (runningServicesApp != app) {
            runningServices.clear();
            runningServicesApp = app;
        }
        int count = 0;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            runService(next);
            count++;
        }
        return count;
    }

    /** The started (not intent) service of this type that runStartedServices keeps running for this app, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T runningService(Class<T> type) {
        return runningServicesApp == RuntimeEnvironment.getApplication() ? (T) runningServices.get(type.getName()) : null;
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            boolean intentService = IntentService.class.isAssignableFrom(type);
            if (!intentService && !JobIntentService.class.isAssignableFrom(type)) {
                Service service = runningServices.get(type.getName());
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    runningServices.put(type.getName(), service);
                }
                service.onStartCommand(intent, 0, ++startId);
                return;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method handler = (intentService ? IntentService.class : JobIntentService.class)
                    .getDeclaredMethod(intentService ? "onHandleIntent" : "onHandleWork", Intent.class);
            handler.setAccessible(true);
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    handler.invoke(controller.get(), intent);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    failure[0] = e.getCause();
                } catch (ReflectiveOperationException e) {
                    failure[0] = e;
                }
            }, type.getSimpleName());
            worker.start();
            long end = System.currentTimeMillis() + 60000;
            while (worker.isAlive()) {
                ShadowLooper.idleMainLooper();
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(type.getSimpleName() + " still running after 60 s");
                }
                worker.join(20);
            }
            ShadowLooper.idleMainLooper();
            controller.destroy();
            if (failure[0] != null) {
                throw new AssertionError(type.getSimpleName() + " failed", failure[0]);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger's tap on the middle of the view, through the window's touch dispatch. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The first shown text view, in or under view, whose text is exactly text; or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
