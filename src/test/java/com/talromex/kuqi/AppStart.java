/*
 * Runs the app under Robolectric the way the system and a user would, one screen at a time,
 * keeping its own record of which activities are live. That record is four identity-keyed
 * collections: each activity's controller, the ones stopped behind another, the ones started for a
 * result, and the screen each came from. launch clears them and opens the launcher screen, follow
 * moves to what the current screen starts, and back returns along cameFrom. Every move ends in
 * settle.
 */
package com.talromex.kuqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start runner: the app from its launcher to home, as a user meets it, printing each screen.
 * Its name keeps it out of {@code mvn test}; the README's command runs it:
 * <pre>mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * With {@code -Dkuqi.phone=... -Dkuqi.password=...} it logs in on the first screen instead of
 * entering as guest; with {@code -Drobolectric.graphicsMode=NATIVE} (Robolectric draws natively on
 * x86-64 Linux, macOS and Windows) it also saves each screen as target/screens/N-Name.png.
 * <p>
 * It starts the stand-in server in-process unless one answers, does the system's part
 * ({@link Host#start()}), resolves the launcher through the PackageManager, and follows what the
 * app starts. Tests reach home the same way with {@link #home()}, open what a screen started with
 * {@link #follow(Activity)}, return with {@link #back(Activity)} and read a screen with
 * {@link #show(Activity)}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * How long follow waits, in wall-clock time, for a screen to start another before failing; it
     * polls every 50 ms.
     */
    private static final long TIMEOUT_MILLIS = 20000;
    /**
     * The controller of every live activity opened here; an entry goes when its activity is
     * destroyed. Identity keys keep two instances of one class apart.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();
    /**
     * Activities follow stopped because another came on top; whoever resumes one removes it first
     * and restarts it.
     */
    private static final Set<Activity> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Activities started with startActivityForResult, whose result back hands to the screen they
     * came from.
     */
    private static final Set<Activity> results = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Activity, Activity> cameFrom = new IdentityHashMap<>();
    /**
     * Set only by the start test, so tests calling home open screens without printing.
     */
    private static boolean print;
    private static int screens;
    /**
     * How many toasts have been printed, so each is printed once, with the next printed screen.
     */
    private static int toasts;

    @Test
    public void start() {
        print = true;
        // Both properties are null when not given, which takes the guest path.
        BasicTabHomeActivity home = home(System.getProperty("kuqi.phone"), System.getProperty("kuqi.password"));
        TaskController controller = TaskController.getInstance();
        System.out.println("== home is up, " + (controller.isLoggedIn() ? "logged in as " + controller.getUsername() : "as guest"));
    }

    /** Launcher, then the first-screen login as guest, then home. */
    public static BasicTabHomeActivity home() {
        return home(null, null);
    }

    /** As {@link #home()}, but logs in with the phone and password when a phone is given. */
    public static BasicTabHomeActivity home(String phone, String password) {
        // A login screen is acted on; any other screen is only followed to what it starts, until
        // home appears or follow times out.
        Activity screen = launch();
        while (!(screen instanceof BasicTabHomeActivity)) {
            if (screen instanceof LoginActivity && phone == null) {
                screen.findViewById(R.id.tourists).performClick();
            } else if (screen instanceof LoginActivity) {
                ((TextView) screen.findViewById(R.id.edit_userPhone)).setText(phone);
                ((TextView) screen.findViewById(R.id.edit_password)).setText(password);
                screen.findViewById(R.id.button_login).performClick();
            }
            screen = follow(screen);
        }
        return (BasicTabHomeActivity) screen;
    }

    /**
     * Starts the stand-in server unless one answers, does the system's part and drives the
     * manifest's MAIN/LAUNCHER activity, as the PackageManager resolves it, to resumed.
     */
    public static Activity launch() {
        TestSupport.ours();
        // The host is set up before any activity is built, so the service binding, media player
        // and providers exist when the first screen's lifecycle runs.
        Host.start();
        // The collections are static, so records of an earlier launch in the same JVM are dropped;
        // otherwise running could return a previous test's activity.
        controllers.clear();
        stopped.clear();
        results.clear();
        cameFrom.clear();
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Waits for the activity that {@code from} starts and drives it to resumed, letting its tasks
     * report; {@code from} is then destroyed when it finishes, else stopped. As the system does, a
     * running activity that is singleTask or asked for with CLEAR_TOP gets the intent through
     * onNewIntent instead of a new instance.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // A wall-clock deadline, since the next activity may wait on other threads, which idle
        // gives time to post back.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (shadowOf(from).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(from.getClass().getSimpleName() + " opened nothing; it shows:\n" + show(from)
                        + "  last toast: " + ShadowToast.getTextOfLatestToast());
            }
            idle(50);
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A for-result start is also recorded in its own queue; it counts only if its intent
        // matches by filterEquals, and is taken only then, so a later plain start is not paired
        // with an older request.
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        boolean forResult = request != null && request.intent.filterEquals(intent);
        if (forResult) {
            shadowOf(from).getNextStartedActivityForResult();
        }
        ActivityController<?> previous = controllers.get(from);
        // A stopped activity was paused already, so only a running one is paused, before the next
        // one starts.
        if (previous != null && !stopped.contains(from)) {
            previous.pause();
        }
        ActivityController<?> running = running(intent);
        T next;
        if (running != null) {
            // The existing instance gets the intent through onNewIntent; if it was stopped behind
            // another and is not finishing, it comes back through restart and resume.
            running.newIntent(intent);
            if (!running.get().isFinishing() && stopped.remove(running.get())) {
                running.restart().resume();
            }
            next = (T) running.get();
            settle(next);
        } else {
            next = (T) open(intent);
        }
        // from equals next when from itself is the singleTask or CLEAR_TOP target; then it neither
        // points to itself nor is stopped.
        if (from != next) {
            cameFrom.put(next, from);
            if (forResult) {
                results.add(next);
            }
        }
        if (previous != null && !stopped.contains(from) && from != next) {
            previous.stop();
            stopped.add(from);
        }
        // A finishing from is destroyed and forgotten; next's cameFrom entry may still name it,
        // which back handles by checking controllers.
        if (previous != null && from.isFinishing()) {
            previous.destroy();
            controllers.remove(from);
            stopped.remove(from);
        }
        return next;
    }

    /**
     * Presses back on a screen {@link #follow} opened, unless it is finishing already (its OK or
     * back button). When it finishes, the screen it came from gets its result, if it asked for
     * one, and resumes; that screen is returned, else this one.
     */
    public static Activity back(Activity screen) {
        if (!screen.isFinishing()) {
            screen.onBackPressed();
            idle(0);
        }
        Activity below = cameFrom.get(screen);
        // The same screen comes back when it stayed, was the first one, or the screen below has
        // been destroyed.
        if (!screen.isFinishing() || below == null || !controllers.containsKey(below)) {
            return screen;
        }
        // The system's order: the leaving screen pauses, the one below restarts if stopped and
        // gets its result before it resumes, and only then the leaving screen stops and is
        // destroyed.
        controllers.get(screen).pause();
        if (stopped.remove(below)) {
            controllers.get(below).restart();
        }
        if (results.remove(screen)) {
            // The intent that started the screen tells which request the result answers.
            shadowOf(below).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        controllers.get(below).resume();
        controllers.remove(screen).stop().destroy();
        settle(below);
        return below;
    }

    /**
     * Reads the target's launch mode from the manifest; for singleTask or a CLEAR_TOP intent it
     * returns the controller of a live, not finishing activity of that class, else null so a new
     * instance is opened. A component missing from the manifest fails the run.
     */
    private static ActivityController<?> running(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            boolean singleTask = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TASK;
            if (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (Map.Entry<Activity, ActivityController<?>> e : controllers.entrySet()) {
                    if (e.getKey().getClass().getName().equals(intent.getComponent().getClassName()) && !e.getKey().isFinishing()) {
                        return e.getValue();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            controllers.put(activity, controller);
            settle(activity);
            // Printed after settling, so the dump shows the screen once its tasks have reported.
            if (print) {
                print(activity);
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the screen the top one, lets short animations end (the main looper's clock moves 400 ms), then idles it until the
     * screen stops changing for half a second (10 s at most) while tasks report.
     */
    public static void settle(Activity activity) {
        // Made top first, so SystemUtils.isTopActivity sees this screen while it settles.
        Host.top(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // still holds the time of the last change; the loop ends after 500 ms without one or at
        // the 10 s deadline. Dumps changing at 0 and 200 ms end it near 700 ms.
        String last = "";
        long end = System.currentTimeMillis() + 10000;
        for (long still = System.currentTimeMillis(); System.currentTimeMillis() - still < 500 && System.currentTimeMillis() < end; ) {
            idle(50);
            String now = show(activity);
            if (!now.equals(last)) {
                last = now;
                still = System.currentTimeMillis();
            }
        }
    }

    private static void idle(long millis) {
        // Runs every main-looper task that is due, then sleeps in real time so other threads can
        // progress and post back.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The visible texts and views of the activity's window and of a dialog it shows. */
    public static String show(Activity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), "  ", out);
        // The latest dialog is global, so it is shown only while showing and belonging to this
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && shows(dialog.getContext(), activity)) {
            out.append("  dialog:\n");
            dump(dialog.getWindow().getDecorView(), "    ", out);
        }
        return out.toString();
    }

    private static boolean shows(Context context, Activity activity) {
        // A dialog's context may wrap the activity; base contexts are followed until the activity
        // or a context that wraps nothing.
        return context == activity || context instanceof ContextWrapper && shows(((ContextWrapper) context).getBaseContext(), activity);
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String label = label(view);
        if (label != null) {
            // Only labelled views add indent, so plain containers do not deepen the output; "* "
            // marks a selected view.
            out.append(indent).append(view.isSelected() ? "* " : "").append(label).append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // a pager shows only its current page
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
                    // The current page's left edge equals the pager's scroll offset: with pages
                    // 1080 px wide and the second current, scrollX is 1080, matching only that
                    // page.
                    dump(child, indent, out);
                }
            }
        }
    }

    private static String label(View view) {
        // Only ids with a nonzero top byte, the package part of a resource id, are named; ids made
        // in code have no entry name and getResourceEntryName would throw on them.
        String id = view.getId() > 0 && view.getId() >>> 24 != 0 ? "#" + view.getResources().getResourceEntryName(view.getId()) + " " : "";
        // EditText and CompoundButton are TextViews, so they are tested first; an empty field
        // shows its hint in parentheses.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            return id + "[" + (edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")") + "]";
        } else if (view instanceof CompoundButton) {
            return id + (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText();
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? null : id + "\"" + text + "\"";
        } else if (view instanceof ImageView) {
            return view.isClickable() || view.getContentDescription() != null
                    ? id + "(image" + (view.getContentDescription() != null ? " " + view.getContentDescription() : "") + ")" : null;
        } else if (view instanceof AdapterView) {
            return id + "list of " + ((AdapterView<?>) view).getCount();
        } else if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            return id + "pages: " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount();
        } else if (view instanceof WebView) {
            return id + "web page " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        // Other views get no line, but a group among them still has its children dumped.
        return null;
    }

    private static void print(Activity activity) {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + ++screens + ". " + name + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(show(activity));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = null;
            // two frames 400 ms apart, so that started animations (the tab cursor) have ended
            for (int frame = 0; frame < 2; frame++) {
                // Frame 0 idles no time and frame 1 moves the clock 400 ms; only the second bitmap
                // is kept.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame * 400));
                // The view tree's drawing time is set to the clock's current uptime, so the draw
                // uses the advanced time for animations.
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                // createBitmap rejects a zero size, so an unlaid root still gets a 1 by 1 picture.
                bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
            }
            File file = new File("target/screens/" + screens + "-" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream png = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                System.out.println("  saved " + file);
            } catch (IOException e) {
                System.out.println("  no PNG: " + e);
            }
        }
    }
}
