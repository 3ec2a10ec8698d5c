package io.rong.push.platform.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import executor.TaskExecutor;
import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.common.PushCacheHelper;
import io.rong.push.pushconfig.PushConfig;
import io.rong.push.pushconfig.PushConfigCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FCMPushTest {

    /**
     * Only the overriding Resources knows this id: getIdentifier maps "google_app_id" to it and
     * getString maps it to a non-empty app id, so FirebaseOptions.fromResource returns options.
     */
    private static final int APP_ID_RES = 0x7f7f0001;
    /**
     * Copy-on-write lists because the listener callbacks run on the worker thread while the
     * assertions read them on the test thread.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final List<Long> errors = new CopyOnWriteArrayList<>();
    private Application app;
    /** The app, with a Firebase application id in its resources. */
    private Context withFirebase;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return "google_app_id".equals(name) ? APP_ID_RES : super.getIdentifier(name, type, pkg);
            }

            @Override
            public String getString(int id) {
                return id == APP_ID_RES ? "1:1234:android:0a1b" : super.getString(id);
            }
        };
        // Only getResources is overridden; the bare app has no google_app_id, so passing app
        // instead exercises missing Firebase options.
        withFirebase = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        PushManager.getInstance().setTokenListener(new PushManager.TokenListener() {
            @Override
            public void onToken(PushType type, String token) {
                tokens.add(token);
            }

            @Override
            public void onTokenError(PushType type, long code, String message) {
                errors.add(code);
            }
        });
    }

    @After
    public void tearDown() {
        FirebaseApp.initFailure = null;
        FirebaseMessaging.tokenFailure = null;
        PushManager.getInstance().setTokenListener(null);
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Without this the package manager reports Play services as absent, which
        // missingPlayServicesIsReportedAndTokenStillAsked relies on.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void register(Context context) {
        new FCMPush().register(context, new PushConfig(), 7L);
        // The token callback runs on the worker thread: let it finish.
        shadowOf(TaskExecutor.getHandler().getLooper()).idle();
    }

    @Test
    public void tokenReachesPushManagerAndIsCached() {
        installPlayServices();
        register(withFirebase);
        assertEquals(1, tokens.size());
        assertFalse(tokens.get(0).isEmpty());
        assertTrue(errors.isEmpty());
        // Reads the cached token string back and picks out the FCM entry, proving a successful
        // fetch was stored.
        assertEquals(tokens.get(0), PushConfigCenter.getToken(
                PushCacheHelper.getInstance().getToken(withFirebase), PushType.GOOGLE_FCM));
    }

    @Test
    public void failedTokenTaskDeliversCachedTokenElseMinusOne() {
        installPlayServices();
        FirebaseMessaging.tokenFailure = new IOException("SERVICE_NOT_AVAILABLE");
        register(withFirebase);
        // Nothing is cached yet, so the failed token task can only report error code -1.
        assertEquals(List.of(-1L), errors);
        assertTrue(tokens.isEmpty());

        FirebaseMessaging.tokenFailure = null;
        register(withFirebase);
        FirebaseMessaging.tokenFailure = new IOException("SERVICE_NOT_AVAILABLE");
        // A token is cached now, so this failure hands the cached token to the listener instead of
        // an error; hence two equal tokens and still one error.
        register(withFirebase);
        assertEquals(2, tokens.size());
        assertEquals(tokens.get(0), tokens.get(1));
        assertEquals(List.of(-1L), errors);
    }

    @Test
    public void missingOptionsOrFailedInitReportsMinusOneAndAsksNoToken() {
        installPlayServices();
        // initializeApp returns null here because the bare app's resources hold no app id; the
        // next call fails by throwing initFailure instead, and both report -1 without asking for a
        // token.
        register(app);
        FirebaseApp.initFailure = new IllegalStateException("no app");
        register(withFirebase);
        assertEquals(List.of(-1L, -1L), errors);
        assertTrue(tokens.isEmpty());
    }

    @Test
    public void missingPlayServicesIsReportedAndTokenStillAsked() {
        register(withFirebase);
        assertEquals(1, errors.size());
        // Missing Play services yields a nonzero error, yet registration continues and a token is
        // still delivered.
        assertTrue(errors.get(0) != 0);
        assertEquals(1, tokens.size());
    }
}
