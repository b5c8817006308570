package com.lanretro.joulebug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.data.Authentication;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.WebClient;
import app.main.AppState;
import app.main.AppUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.ApiServer;

/**
 * Runs the app under Robolectric against the stand-in API server, started once on this machine
 * and handed to the app through its "api.base.url" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty(App.API_BASE_URL_SETTING, server.baseUrl());
    }

    /** AppState is static and outlives a test: each test starts as a fresh process would. */
    @Before
    public void resetAppState() throws ReflectiveOperationException {
        // AppState caches the preferences of the previous test's application.
        java.lang.reflect.Field prefs = AppState.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // FileProvider keeps the previous test's files directory; each process starts with none.
        java.lang.reflect.Field fileRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileRoots.get(null)).clear();
        // What Android does for the manifest's providers before the app runs; Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lanretro.joulebug.com.squareup.picasso");
        server.reset();
        MultipartRequestBuilder.baseUrl = server.baseUrl();
        freshProcess();
    }

    /** What a fresh start of the app holds in memory: nothing (saved preferences and the server keep theirs). */
    protected static void freshProcess() {
        AppState.profile = null;
        AppState.userToken = null;
        AppState.loggedIn = false;
        AppState.newGameData = null;
        AppState.badges = new ArrayList<>();
        AppState.impactConversions = null;
        AppState.jsonStrings = null;
        AppState.intent = null;
        AppState.notificationCounts = null;
        AppState.privacyPolicy = null;
        AppState.setRequestManager(null);
        AppState.clearCachedValues();
        ApiRequests.initCommonParams();
    }

    /** Signs in as the app does after a log-in: saved token, cached profile. */
    protected void saveSignIn(String email, String password) throws Exception {
        Authentication auth = AppUtils.parseJson(Authentication.class,
                call(ApiRequests.loginWithCredentials(email, password, null, null), true), true);
        AppState.getPrefs().edit().putString("access_token", auth.access_token).commit();
        AppState.userToken = auth.access_token;
        AppUtils.storeUser(null, call(ApiRequests.getUser(null), false));
        AppState.profile = null;
        AppState.userToken = null;
        AppState.privacyPolicy = null;
    }

    private static String call(MultipartRequestBuilder builder, boolean post) throws Exception {
        Request.Builder request = new Request.Builder().url(builder.getUrl());
        if (post) {
            request.post(builder.getBuilder().build());
        }
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** Runs the main looper until the condition holds (requests answer on their own threads). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher intent and returns the screen it routes to, started in turn. */
    protected static Activity launch() {
        ActivityController<NewBuzzActivity> launcher = Robolectric.buildActivity(NewBuzzActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (next == null) {
            return launcher.get();
        }
        try {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher and checks the screen it lands on. */
    protected static <T extends Activity> T startFromLauncher(Class<T> expected) {
        Activity screen = launch();
        if (!expected.isInstance(screen)) {
            throw new AssertionError("the launcher opened " + screen.getClass().getName());
        }
        return expected.cast(screen);
    }

    /** Waits for the requests still in flight, so that their replies don't land in the next test. */
    @After
    public void waitForReplies() throws ReflectiveOperationException {
        java.lang.reflect.Field active = WebClient.class.getDeclaredField("activeRequests");
        active.setAccessible(true);
        java.util.Map<?, ?> requests = (java.util.Map<?, ?>) active.get(AppState.getRequestManager());
        waitUntil("the replies", requests::isEmpty);
    }

    /** Runs the steps while the server holds its replies back: it answers under its store's lock. */
    protected static void whileServerWaits(Runnable steps) throws ReflectiveOperationException {
        java.lang.reflect.Field store = ApiServer.class.getDeclaredField("store");
        store.setAccessible(true);
        synchronized (store.get(server)) {
            steps.run();
        }
    }

    /** Runs the main looper for a while, such as past the search delay of 1.5 s after typing. */
    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("the pause", () -> System.currentTimeMillis() > end);
    }

    /** The first view under the view (itself included) that matches, or null. */
    protected static View findView(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first TextView under the view that shows exactly this text, or null. */
    protected static View findText(View view, String text) {
        return findView(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first TextView on screen under the view that shows exactly this text, or null. */
    protected static View findShownText(View view, String text) {
        return findView(view, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The list row that holds the view. */
    protected static View rowOf(View view) {
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The navigation drawer's entry whose title starts with the text. */
    protected static TextView drawerEntry(Activity activity, String text) {
        ViewGroup drawer = activity.findViewById(R.id.nav_drawer_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView entry = (TextView) drawer.getChildAt(i);
            if (entry.getText().toString().startsWith(text)) {
                return entry;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    /** The texts shown on a screen, in view order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
