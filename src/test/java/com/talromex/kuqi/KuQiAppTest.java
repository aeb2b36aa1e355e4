/*
 * Starts the application under Robolectric and checks what its onCreate leaves in place: the
 * application class, the locale it selects, a static ServiceManager, an initialised ImageLoader
 * and a receiver for the force-logout action.
 */
package com.talromex.kuqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talromex.kuqi.receiver.ForceLogoutReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KuQiAppTest {

    @Test
    public void onCreateSetsLocaleServiceManagerReceiversAndImageLoader() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KuQiApp);
        // the default language is Uyghur
        assertEquals("ug", app.getResources().getConfiguration().locale.getLanguage());
        // mServiceManager is a static field, so it is read from the class, not from the
        // application instance.
        assertNotNull(KuQiApp.mServiceManager);
        assertTrue(ImageLoader.getInstance().isInited());
        // The check goes through the application's shadow, so the receiver has to be registered
        // while the application starts, not later by a screen.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ForceLogoutReceiver.ACTION_FORCE_LOGOUT)));
    }
}
