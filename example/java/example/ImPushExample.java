/*
 * Parses key=value arguments, builds the four IM param objects from them, writes each into a
 * Parcel, reads it back through the class's CREATOR and prints the copy. It then optionally
 * installs a Play services package in the shadow package manager and wraps the application so its
 * resources expose a Firebase app id. With that context it registers FCM push while a token
 * listener prints the outcome. Idling the executor's looper runs the posted registration work
 * inside the test, and the listener is cleared afterwards.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import executor.TaskExecutor;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.ConversationIdentifier;
import io.rong.imlib.params.ConversationBatchDeletionParams;
import io.rong.imlib.params.ConversationListOption;
import io.rong.imlib.params.ConversationTypeFilter;
import io.rong.imlib.params.GetUnreadMentionMeConversationListParams;
import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.platform.google.FCMPush;
import io.rong.push.pushconfig.PushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends each IM params class through a Parcel and registers for an FCM token. Values come from
 * -Dim.args="key=value ...": type target channel count start top remote messages appId play.
 */
@RunWith(RobolectricTestRunner.class)
public class ImPushExample {

    @Test
    public void run() throws Exception {
        Map<String, String> a = new HashMap<>();
        // An empty property splits to a single empty string, which has no '=' and is skipped. A
        // pair starting with '=' is skipped too, a later duplicate key overwrites an earlier one,
        // and "a=b=c" gives key a the value "b=c".
        for (String pair : System.getProperty("im.args", "").trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                a.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // valueOf throws on a name that is not a ConversationType constant, and the numeric parses
        // throw on non-numbers, ending the test.
        ConversationType type = ConversationType.valueOf(a.getOrDefault("type", "GROUP"));
        String channel = a.getOrDefault("channel", "news");
        int count = Integer.parseInt(a.getOrDefault("count", "20"));
        long start = Long.parseLong(a.getOrDefault("start", "0"));
        // parseBoolean gives true only for "true" in any case; any other value is false.
        boolean top = Boolean.parseBoolean(a.getOrDefault("top", "true"));

        GetUnreadMentionMeConversationListParams mention = new GetUnreadMentionMeConversationListParams();
        mention.setConversationTypes(Collections.singletonList(type));
        mention.setTopPriority(top);
        mention.setTimestamp(start);
        mention.setCount(count);
        // All four objects share the same type, channel, count and start values, so their printed
        // copies can be compared.
        Parcelable[] params = {
                new ConversationBatchDeletionParams(Collections.singletonList(new ConversationIdentifier(
                        type, a.getOrDefault("target", "g1"), channel)),
                        Boolean.parseBoolean(a.getOrDefault("remote", "true")),
                        Boolean.parseBoolean(a.getOrDefault("messages", "false"))),
                new ConversationListOption(count, start, top),
                new ConversationTypeFilter(type, channel),
                mention};
        for (Parcelable p : params) {
            Parcel parcel = Parcel.obtain();
            p.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it is rewound before the read.
            parcel.setDataPosition(0);
            // Reads the public static CREATOR field by reflection, so one loop serves every
            // Parcelable class.
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) p.getClass().getField("CREATOR").get(null);
            System.out.println(creator.createFromParcel(parcel));
            parcel.recycle();
        }

        Application app = RuntimeEnvironment.getApplication();
        // Installs a package named com.google.android.gms, so code that looks that package up
        // finds it; play=false leaves it absent.
        if (Boolean.parseBoolean(a.getOrDefault("play", "true"))) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.gms";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The app's resources, plus the Firebase application id (none when appId is empty).
        final String appId = a.getOrDefault("appId", "1:1234:android:0a1b");
        Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Only the name google_app_id, and only with a non-empty appId, gets the fixed id;
                // any other lookup goes to the real resources.
                return "google_app_id".equals(name) && !appId.isEmpty() ? 0x7f7f0001 : super.getIdentifier(name, type, pkg);
            }

            @Override
            public String getString(int id) {
                // Maps that fixed id back to appId; every other id is looked up normally.
                return id == 0x7f7f0001 ? appId : super.getString(id);
            }
        };
        // The wrapper makes every getResources call on this context return the resources above,
        // while all else goes to the application.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        PushManager.getInstance().setTokenListener(new PushManager.TokenListener() {
            @Override
            public void onToken(PushType type, String token) {
                System.out.println("PushManager received " + type.getName() + " token " + token);
            }

            @Override
            public void onTokenError(PushType type, long code, String message) {
                System.out.println("PushManager received " + type.getName() + " error " + code + ": " + message);
            }
        });
        new FCMPush().register(context, new PushConfig(), 1L);
        // Runs the work queued on the executor's handler looper here, so onToken or onTokenError
        // prints before the test ends.
        shadowOf(TaskExecutor.getHandler().getLooper()).idle();
        // Clears the listener so it does not outlive this run.
        PushManager.getInstance().setTokenListener(null);
    }
}
