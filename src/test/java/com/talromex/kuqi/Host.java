/*
 * Prepares Robolectric so the app runs as on a device: a fresh application per test, shadows that
 * restore device behaviour the app relies on, and the setup the system would do. start is called
 * once per launch before any activity, installing a browser, a media store provider, the media
 * service binding and song data for the player. runDownloads and top are called while screens run,
 * to carry out started download services and to report the current screen as on top.
 */
package com.talromex.kuqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.talromex.kuqi.controller.DownloadQueue;
import com.talromex.kuqi.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's part that Robolectric, the Android host here, leaves to the test: where its shadows
 * differ from a device running this app, the shadows below (named in robolectric.properties) put
 * the device's behaviour back, and start() does what the system does for the app.
 */
public class Host {

    /**
     * The app of every test (robolectric.properties): each starts as in a new process, with a new
     * LocalBroadcastManager, not one that still holds the receivers of earlier tests' apps.
     */
    public static class App extends KuQiApp {
        @Override
        public void onCreate() {
            try {
                // The static singleton is cleared by reflection before KuQiApp.onCreate runs, so
                // anything registered there goes to a new manager.
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** A device lets an app that targets SDK 19 bind a service by an implicit intent. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ImplicitServiceIntents extends ShadowContextImpl {
        /**
         * Left empty, so an implicit service intent is accepted instead of rejected; the bind
         * intent in start names only an action.
         */
        @Override
        protected void validateServiceIntent(Intent service) {
        }
    }

    /** The framework's own TabHost, which puts the tab indicators in its TabWidget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * As with RealTabHost, the empty shadow replaces Robolectric's default one, so TabSpec runs
     * its framework code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * The system's media store as a device keeps it for an app that targets SDK 19: a row holds
     * the columns the app gives, its file included, whatever MIME type it names.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows live in memory for the life of the provider; a row's id is its position plus 1.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy is kept, so later changes to the caller's values don't alter the row; the
            // first insert returns id 1.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // The id is turned back into an index: id 1 is rows.get(0), and an id never inserted
            // throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The row's DATA column names the file, opened read-only whatever mode is asked.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** Length of every song the player is given, in milliseconds. */
    public static final int SONG_DURATION = 30000;

    /**
     * Creates the media service that the manifest declares for the bind action, hands it to the
     * app's binding, gives the media player a song for every data source, and installs a browser
     * for http links and the media store, as a device has.
     */
    public static MediaService start() {
        Application app = RuntimeEnvironment.getApplication();
        install("android.browser.Browser", Intent.ACTION_VIEW, "http");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // setupService creates the service; the binder its onBind returns is what bindService
        // hands the app for the bind intent below.
        MediaService service = Robolectric.setupService(MediaService.class);
        Intent bind = new Intent("com.talromex.mway.kuqi.service.MediaService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaService.class), service.onBind(bind));
        // Every data source the player gets is playable and lasts SONG_DURATION, so no real audio
        // file is needed.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(SONG_DURATION, 0));
        return service;
    }

    /** Installs an app whose activity (a class name) takes action on links of that scheme. */
    public static void install(String activity, String action, String scheme) {
        Application app = RuntimeEnvironment.getApplication();
        // The package is the class name up to its last dot: android.browser.Browser gives
        // android.browser.
        ComponentName component = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        IntentFilter links = new IntentFilter(action);
        // The default category is needed because implicit startActivity calls add it to the intent
        // they match.
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, links);
    }

    /** Runs the DownloadQueue services the app started, as the system would. */
    public static void runDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        // Every started service is taken off the queue and non-DownloadQueue ones are dropped;
        // services started while one runs are picked up too, as the loop reads until the queue is
        // empty.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, DownloadQueue.class).equals(start.getComponent())) {
                // Each is created fresh and given one start command with flags 0 and start id 1.
                Robolectric.buildService(DownloadQueue.class, start).create().startCommand(0, 1);
            }
        }
    }

    /** Makes the activity the top one of the foreground task, as ActivityManager reports it. */
    public static void top(Activity activity) {
        // The list holds this one task only, replacing any earlier one; SystemUtils.isTopActivity
        // reads its topActivity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }
}
