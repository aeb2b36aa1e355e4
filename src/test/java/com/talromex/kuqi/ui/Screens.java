package com.talromex.kuqi.ui;

import static com.talromex.kuqi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.Host;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.controller.DownloadQueue;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.GetValidCodeActivity;
import com.talromex.kuqi.ui.activity.LrcShowActivity;
import com.talromex.kuqi.ui.activity.ValidValidCodeActivity;
import com.talromex.xj.koznak.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A user's moves on the screens of issues 14 and 15. */
final class Screens {

    /** Every screen a test opened, closed after it so it hears no later test's broadcasts. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** The media player of the song playing now. */
    static ShadowMediaPlayer player;

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the screens show what done asks for. */
    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            LockSupport.parkNanos(10_000_000); // real time, for the tasks' threads
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        return screen.setup();
    }

    /**
     * The user leaves every screen (finish first: home otherwise ends the process), and the next
     * test's app gets a LocalBroadcastManager of its own, as a new process does.
     */
    static void closeAll() throws ReflectiveOperationException {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).get().finish();
            opened.get(i).close();
        }
        opened.clear();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs a new user in who buys these songs (free ones cost nothing); returns the phone. */
    static String buy(String... songs) {
        String phone = TestSupport.signIn();
        for (String id : songs) {
            await(TaskController.ACTION_DOWNLOAD_SONG, () -> TaskController.getInstance().downloadSong(app(), id));
            until(() -> KuQiApp.isInUserSongList(id)); // the list the app fetches again after buying
        }
        return phone;
    }

    /** Home's my music tab, bound to the media service, for a new user who bought these songs. */
    static BasicTabHomeActivity myMusic(String... bought) {
        buy(bought);
        Host.start();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        Intent intent = new Intent(app(), BasicTabHomeActivity.class).putExtra("initTabIndex", 1);
        BasicTabHomeActivity home = open(BasicTabHomeActivity.class, intent).get();
        ListView list = home.findViewById(R.id.song_list);
        until(() -> list.getCount() == bought.length + 1); // and the list's header
        return home;
    }

    /** Builds the activity that from started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T screen = open(type, started).get();
        idle();
        return screen;
    }

    /** Plays the list's song at position and opens now playing from the screen's player bar. */
    static LrcShowActivity nowPlaying(Activity screen, ListView list, int position) {
        list.performItemClick(null, position, 0);
        idle();
        screen.findViewById(R.id.headicon_iv).performClick();
        return next(screen, LrcShowActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The more button of a song row opens its menu. */
    static void more(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_more).performClick();
    }

    /** Taps the item labelled label in the dialog on top. */
    static void tap(int label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.list_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app().getString(label).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no item " + app().getString(label));
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    /** The user enters the code host asked for (sent by SMS: the server's console); host gets the result. */
    static void passValidCode(Activity host) {
        ShadowActivity.IntentForResult asked = shadowOf(host).peekNextStartedActivityForResult();
        List<GetValidCodeActivity> getCode = new ArrayList<>();
        await(TaskController.ACTION_SEND_VALIDCODE, () -> getCode.add(next(host, GetValidCodeActivity.class)));
        ValidValidCodeActivity enter = next(getCode.get(0), ValidValidCodeActivity.class);
        String phone = TaskController.getInstance().getUsername();
        ((EditText) enter.findViewById(R.id.edit_validCode)).setText(TestSupport.server().lastCode(phone));
        await(TaskController.ACTION_VALID_VALIDCODE, () -> enter.findViewById(R.id.button_ok).performClick());
        assertEquals(Activity.RESULT_OK, shadowOf(getCode.get(0)).getResultCode());
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /** The system's part: runs the DownloadQueue services the app started. */
    static void runDownloads() {
        Intent start;
        while ((start = shadowOf(app()).getNextStartedService()) != null) {
            if (new ComponentName(app(), DownloadQueue.class).equals(start.getComponent())) {
                Robolectric.buildService(DownloadQueue.class, start).create().startCommand(0, 1);
            }
        }
    }
}
