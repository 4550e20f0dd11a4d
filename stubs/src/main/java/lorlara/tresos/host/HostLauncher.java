/*
 * Stand-in for the host program that loads the plug-in: starts an OSGi framework (Equinox)
 * in-process, installs and starts the plug-in bundle, runs one of its model upgrades and prints
 * the resulting status.
 */
package lorlara.tresos.host;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.log.TresosDBException;
import lorlara.tresos.tresosdb.api.model.DBModelUpgrade;
import lorlara.tresos.tresosdb.api.model.TresosDB;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class HostLauncher
{
    /** The packages the host hands to its plug-ins. */
    private static final String HOST_PACKAGES = "lorlara.tresos.lib2.api.log," //$NON-NLS-1$
            + "lorlara.tresos.lib2.api.util,lorlara.tresos.lib2.util,lorlara.tresos.lib2.util.eclipse," //$NON-NLS-1$
            + "lorlara.tresos.tresosdb.api.log,lorlara.tresos.tresosdb.api.model," //$NON-NLS-1$
            + "org.eclipse.core.runtime,org.sqlite"; //$NON-NLS-1$

    private static final int SEVERITY_ERROR = 4;

    /**
     * Arguments: bundle location (a jar or a bundle folder), upgrade class name, old .tdb, new
     * .tdb.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 4)
        {
            System.err.println("usage: HostLauncher BUNDLE UPGRADE_CLASS OLD.tdb NEW.tdb"); //$NON-NLS-1$
            System.exit(2);
        }
        System.exit(run(args[0], args[1], new File(args[2]), new File(args[3]), System.out));
    }

    /**
     * Runs the upgrade, prints every status that has a code and a last line with the overall
     * severity. Returns 0, or 1 on an error severity or a TresosDBException.
     */
    public static int run(String bundleLocation, String upgradeClassName, File oldDb, File newDb, PrintStream out)
            throws Exception
    {
        Path storage = Files.createTempDirectory("host-osgi"); //$NON-NLS-1$
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try
        {
            Bundle bundle = framework.getBundleContext().installBundle(toLocation(bundleLocation));
            bundle.start();
            DBModelUpgrade upgrade = (DBModelUpgrade) bundle.loadClass(upgradeClassName).getDeclaredConstructor()
                    .newInstance();
            APIOperationStatus status;
            try
            {
                status = upgrade.upgrade(new TresosDB(oldDb.getAbsoluteFile()), newDb.getAbsoluteFile());
            }
            catch (TresosDBException e)
            {
                out.println("TresosDBException code " + e.getCode() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                return 1;
            }
            print(status, out);
            out.println("Upgrade finished: " + severityName(status.getSeverity())); //$NON-NLS-1$
            return status.getSeverity() >= SEVERITY_ERROR ? 1 : 0;
        }
        finally
        {
            framework.stop();
            framework.waitForStop(10000);
            try (Stream<Path> paths = Files.walk(storage))
            {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static String toLocation(String bundleLocation)
    {
        File file = new File(bundleLocation);
        return file.exists() ? "reference:" + file.getAbsoluteFile().toURI() : bundleLocation; //$NON-NLS-1$
    }

    private static void print(APIOperationStatus status, PrintStream out)
    {
        if (status.getCode() != null)
        {
            out.println(severityName(status.getSeverity()) + " " + status.getMessage(true)); //$NON-NLS-1$
        }
        for (APIOperationStatus child : status.getChildren())
        {
            print(child, out);
        }
    }

    private static String severityName(int severity)
    {
        switch (severity)
        {
            case 0:
                return "OK"; //$NON-NLS-1$
            case 1:
                return "INFO"; //$NON-NLS-1$
            case 2:
                return "WARNING"; //$NON-NLS-1$
            case SEVERITY_ERROR:
                return "ERROR"; //$NON-NLS-1$
            default:
                return "SEVERITY " + severity; //$NON-NLS-1$
        }
    }
}
