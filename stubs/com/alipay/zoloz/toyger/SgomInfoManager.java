// Stand-in for the device security component: keeps the values handed to it under their opaque keys.
package com.alipay.zoloz.toyger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SgomInfoManager {
    private static final Map<Integer, String> INFO = new ConcurrentHashMap<>();

    /** Stores the value under the key (when given) and answers what the key holds. */
    public static String updateSgomInfo(int key, Object value) {
        if (value != null) {
            INFO.put(key, String.valueOf(value));
        }
        return INFO.get(key);
    }

    /** A retry asks for a new security token; the stand-in keeps none. */
    public static void updateToken() {
    }
}
