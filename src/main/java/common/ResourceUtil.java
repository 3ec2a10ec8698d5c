package common;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import executor.TaskExecutor;

/**
 * Localised texts by key, falling back to the given string resource, and the face models kept in
 * the app's storage. A host app overrides a text by defining a string resource named as the key.
 */
public class ResourceUtil {
    private static final String SYSTEM_LANGUAGE = "system";
    /** The language asked for, e.g. "zh-TW", or the system's. */
    public static String language = SYSTEM_LANGUAGE;
    /** The local models' bytes by file name, once loaded. */
    public static Map<String, byte[]> modelCache;

    public static String getSystemLanguage() {
        return SYSTEM_LANGUAGE;
    }

    /** The text under key, else the resource res (-1: none), else "". */
    public static String getString(int res, String key, Context context) {
        if (context == null) {
            return "";
        }
        if (key != null && !key.isEmpty()) {
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return res == -1 ? "" : context.getString(res);
    }

    public static String getDialogString(int res, Context context, String key) {
        return getString(res, key, context);
    }

    public static String getWishString(int res, String key, Context context) {
        return getString(res, key, context);
    }

    public static String createSessionKey() {
        return Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
    }

    /** Where downloaded models are kept. */
    public static File getModelDir(Context context) {
        return new File(context.getFilesDir(), "dtf/models");
    }

    /** The names of the models in the app's storage, or null when there are none. */
    public static List<String> getLocalModels(Context context) {
        String[] names = getModelDir(context).list();
        if (names == null || names.length == 0) {
            return null;
        }
        List<String> models = new ArrayList<>();
        for (String name : names) {
            models.add(name);
        }
        return models;
    }

    public static void loadModels(Context context) {
        List<String> names = getLocalModels(context);
        if (names == null) {
            return;
        }
        Map<String, byte[]> cache = new HashMap<>();
        for (String name : names) {
            cache.put(name, TaskExecutor.readFile(new File(getModelDir(context), name).getPath()));
        }
        modelCache = cache;
    }
}
