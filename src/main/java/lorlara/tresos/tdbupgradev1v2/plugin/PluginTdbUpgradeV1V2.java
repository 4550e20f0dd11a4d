package lorlara.tresos.tdbupgradev1v2.plugin;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator. It keeps the started instance and its bundle, from which the command
 * files and database templates are read.
 */
public class PluginTdbUpgradeV1V2 implements BundleActivator
{
    private static PluginTdbUpgradeV1V2 s_plugin = null;

    private Bundle m_bundle = null;

    public static PluginTdbUpgradeV1V2 getDefault()
    {
        return s_plugin;
    }

    public Bundle getBundle()
    {
        return m_bundle;
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        m_bundle = context.getBundle();
        s_plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        s_plugin = null;
        m_bundle = null;
    }
}
