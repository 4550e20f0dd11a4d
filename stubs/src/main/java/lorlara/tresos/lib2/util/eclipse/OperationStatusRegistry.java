/*
 * Stand-in for the host program's registry of status codes and their severities.
 */
package lorlara.tresos.lib2.util.eclipse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperationStatusRegistry
{
    private static final Map<String, Integer> s_severities = new ConcurrentHashMap<String, Integer>();

    /**
     * Records the severity of the code for the status class and returns the code.
     */
    public static String register(Class<?> statusClass, String name, String code, int severity)
    {
        s_severities.put(statusClass.getName() + '#' + code, Integer.valueOf(severity));
        return code;
    }

    public static int getSeverity(Class<?> statusClass, String code)
    {
        Integer severity = s_severities.get(statusClass.getName() + '#' + code);
        if (severity == null)
        {
            throw new IllegalArgumentException("Unregistered status code " + code); //$NON-NLS-1$
        }
        return severity.intValue();
    }
}
