/*
 * Upgrades a tresos database by copying the bundled template for the target version over the
 * target file, opening that file through the SQLite JDBC driver and attaching the source database
 * under the name "System". Each command file then runs its operations against that one connection.
 * The steps run in a fixed order: create the target, connect, attach, convert, then detach and
 * close in a finally block. Results and errors are collected in an APIOperationStatus rather than
 * thrown. The one exception is building command files, where a failure becomes a
 * TresosDBException.
 */
package lorlara.tresos.tdbupgradev1v2.internal;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tdbupgradev1v2.commandfile.CommandFile;
import lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus;
import lorlara.tresos.tdbupgradev1v2.plugin.PluginTdbUpgradeV1V2;
import lorlara.tresos.tresosdb.api.log.TresosDBException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class TDBUpgradeHelper
{
    public static final String TARGET_VERSION_402 = "4.0.2"; //$NON-NLS-1$
    
    public static final String TARGET_VERSION_403 = "4.0.3"; //$NON-NLS-1$
    
    private static final String ATTACH_KEY = "System"; //$NON-NLS-1$

    private final String m_sourceVersion;
    private final String m_targetVersion;

    public TDBUpgradeHelper(String sourceVersion, String targetVersion)
    {
        m_sourceVersion = sourceVersion;
        m_targetVersion = targetVersion;
    }

    /**
     * Maps a target version to the bundle-relative path of its template database; only "4.0.2" and
     * "4.0.3" have entries, and m_targetVersion selects the entry.
     */
    private static final LinkedHashMap<String, String> DBTEMPLATE_MAP = new LinkedHashMap<String, String>();
    
    static
    {
        DBTEMPLATE_MAP.put(TARGET_VERSION_402, "resources/dbtemplate.tdb"); //$NON-NLS-1$
        DBTEMPLATE_MAP.put(TARGET_VERSION_403, "resources/dbtemplate_403.tdb"); //$NON-NLS-1$
    }
    
    /**
     * Never throws: any exception during setup or conversion is added to status as UPGRADE_ERROR,
     * and the connection is still detached and closed afterwards.
     */
    public void doUpgrade(File tresosDBSource, File tresosDBTarget,
            ArrayList<CommandFile> commandFiles, APIOperationStatus status)
    {
        Connection conn = null;
        try
        {
            createTargetTdbFile(tresosDBTarget);

            Class.forName("org.sqlite.JDBC"); //$NON-NLS-1$
            conn = DriverManager.getConnection(getConnectionString(tresosDBTarget.getPath()));
            // Attaching the source lets the command files' SQL reach its tables through the
            // "System" schema prefix while the target is the main database.
            attachDb(conn, tresosDBSource, ATTACH_KEY);

            status.addStatus(convert(conn, commandFiles));
        }
        catch (Exception e)
        {
            status.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    // The nested try makes close run even when detach fails; a failure of either
                    // is reported in status.
                    try
                    {
                        detachDb(conn, ATTACH_KEY);
                    }
                    finally
                    {
                        conn.close();
                    }
                }
                catch (SQLException e)
                {
                    status.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
                }
            }
        }
    }

    /**
     * Builds the command files in the order of the names given; the first one that fails aborts
     * the whole list with a TresosDBException carrying code 6.
     */
    public ArrayList<CommandFile> initCommandFiles(String[] commandFileNames)
            throws TresosDBException
    {
        ArrayList<CommandFile> ret = new ArrayList<CommandFile>(commandFileNames.length);

        for (String commandFile : commandFileNames)
        {
            try
            {
                ret.add(new CommandFile(commandFile));
            }
            catch (Exception e)
            {
                throw translateToDBException(e, 6);
            }
        }
        return ret;
    }

    private String getConnectionString(String path)
    {
        return "jdbc:sqlite:" + path; //$NON-NLS-1$
    }

    /**
     * dbName is concatenated unquoted into the SQL, so it must be a plain identifier such as
     * ATTACH_KEY.
     */
    private void attachDb(Connection conn, File dbFile, String dbName)
            throws SQLException
    {
        Statement stat = null;
        try
        {
            stat = conn.createStatement();
            // single quotes in the path are doubled to keep the SQL literal intact
            stat.execute("ATTACH DATABASE '" + dbFile.getAbsolutePath().replace("'", "''") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + "' AS " + dbName); //$NON-NLS-1$
        }
        finally
        {
            if (stat != null)
            {
                stat.close();
            }
        }
    }

    private void detachDb(Connection conn, String dbName)
            throws SQLException
    {
        Statement stat = null;
        try
        {
            stat = conn.createStatement();
            stat.execute("DETACH DATABASE " + dbName); //$NON-NLS-1$
        }
        finally
        {
            if (stat != null)
            {
                stat.close();
            }
        }
    }

    private void createTargetTdbFile(File dbFile) throws IOException
    {
        // The template is read from this plugin's bundle with no path-variable substitution, and
        // new FileOutputStream truncates any existing target file.
        try (InputStream instream = FileLocator.openStream(
                PluginTdbUpgradeV1V2.getDefault().getBundle(),
                new Path(DBTEMPLATE_MAP.get(m_targetVersion)), false))
        {
            copy(instream, new FileOutputStream(dbFile));
        }
    }

    /**
     * Copies in 4 KiB chunks until read returns -1, then closes both streams, including the output
     * stream the caller opened; a 10 KiB template takes three reads of 4096, 4096 and 2048 bytes.
     */
    private static void copy(InputStream is, OutputStream os)
            throws IOException
    {
        try
        {
            byte[] buffer = new byte[4 * 1024];
            int len = -1;
            while ((len = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, len);
            }
            os.flush();
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }

            if (os != null)
            {
                os.close();
            }
        }
    }

    /**
     * Auto-commit is turned off, so all command files share one transaction. Each file's cleanup
     * runs even if its operations throw. An SQLException stops the remaining files and is recorded
     * in the returned status.
     */
    private APIOperationStatus convert(Connection conn,
            ArrayList<CommandFile> commandFiles)
    {
        APIOperationStatus ret = APIOperationStatus.getOkStatus();
        try
        {
            conn.setAutoCommit(false);

            for (CommandFile grp : commandFiles)
            {
                try
                {
                    ret.addStatus(grp.executeOperations(conn));
                }
                finally
                {
                    grp.cleanup(conn);
                }
            }
        }
        catch (SQLException e)
        {
            ret.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
        }
        finally
        {
            // Runs even after an error, so work done before the failure is committed rather than
            // rolled back.
            doCommit(conn, ret);
        }
        return ret;
    }

    /**
     * Wraps the cause's message in an UPGRADE_FAILED status naming both versions and uses that
     * status's message as the exception text.
     */
    private TresosDBException translateToDBException(Exception e, int code)
    {
        TdbUpgradeOperationStatus status = TdbUpgradeOperationStatus.UPGRADE_FAILED(m_sourceVersion, m_targetVersion, e.getMessage());
        return new TresosDBException (code, status.getMessage(true));
    }

    /**
     * Under JDBC, switching auto-commit back on during a transaction commits it; a failure is only
     * recorded in status.
     */
    private static void doCommit(Connection conn, APIOperationStatus status)
    {
        try
        {
            conn.setAutoCommit(true);
        }
        catch (SQLException e)
        {
            status.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
        }
    }
}
