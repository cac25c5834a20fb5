package net.talveren.asdk.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform settings (res/xml/gree_config.xml and the options given to
 * GreePlatform.initialize), as strings by key.
 */
public class CoreData {
    private static final Map<String, String> sData = new HashMap<String, String>();

    /**
     * @return the value, or null when the key is not set
     */
    public static String get(String key) {
        return sData.get(key);
    }

    public static void put(String key, String value) {
        sData.put(key, value);
    }
}
