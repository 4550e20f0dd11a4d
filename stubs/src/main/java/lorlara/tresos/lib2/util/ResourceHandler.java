/*
 * Stand-in for the host program's resource handler: registers message bundles by name and looks
 * their messages up.
 */
package lorlara.tresos.lib2.util;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceHandler
{
    private static final Map<String, ResourceBundle> s_bundles = new ConcurrentHashMap<String, ResourceBundle>();

    public static void registerResourceBundle(String name, String baseName, ClassLoader classLoader)
    {
        s_bundles.put(name, ResourceBundle.getBundle(baseName, Locale.getDefault(), classLoader));
    }

    public static String getString(String name, String key)
    {
        return s_bundles.get(name).getString(key);
    }
}
