package lorlara.tresos.tdbupgradev1v2;

import static org.junit.Assert.assertEquals;

import lorlara.tresos.host.HostLauncher;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds source databases from the stand-in scripts, runs upgrades through the host launcher and
 * the bundle in target/classes, and reads the results back.
 */
public class UpgradeTestSupport
{
    public static final File BUNDLE = new File("target/classes");

    /** What the upgrade of either sample database prints. */
    public static final String SAMPLE_WARNINGS = "WARNING TDBUPGRADEV1V2_105: The data filter of the queued receiver com"
            + " spec of the r-port prototype RxQueued is not converted.\n"
            + "WARNING TDBUPGRADEV1V2_106: The data element Speed of the interface SrIf can be invalidated, but no"
            + " invalidation policy is created for it.\n"
            + "WARNING TDBUPGRADEV1V2_103: The mode declaration group prototype Modes of the sender-receiver interface"
            + " /Interfaces/Sub/SrIf is not converted.\n"
            + "WARNING TDBUPGRADEV1V2_104: The service connector prototype SvcConn is not converted.\n"
            + "Upgrade finished: WARNING\n";

    /** The text of a script file. */
    public static String script(String path) throws Exception
    {
        return Files.readString(new File(path).toPath());
    }

    /** Creates the database file from the given SQL texts, run in order. */
    public static File database(File file, String... sql) throws Exception
    {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
                Statement stmnt = conn.createStatement())
        {
            for (String text : sql)
            {
                stmnt.executeUpdate(text);
            }
        }
        return file;
    }

    /**
     * Runs the writer on a copy of the bundled template, dir/target.tdb, with the database of the
     * given SQL texts attached as System, as the upgrade connects them. The target statements run
     * on the copy first. Returns the copy.
     */
    public static File runWriter(File dir, AbstractSQLOperation writer, String template, String target, String... source)
            throws Exception
    {
        File copy = new File(dir, "target.tdb");
        Files.copy(new File("src/main/resources/resources", template).toPath(), copy.toPath());
        File attached = database(new File(dir, "source.tdb"), source);
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + copy.getPath());
                Statement stmnt = conn.createStatement())
        {
            stmnt.execute("attach database '" + attached.getPath() + "' as System");
            stmnt.executeUpdate(target);
            writer.executeSQL(conn);
        }
        return copy;
    }

    /** Runs the upgrade in the host launcher and returns what it printed. */
    public static String upgrade(String upgradeClass, File oldDb, File newDb, int expectedExitCode) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exitCode = HostLauncher.run(BUNDLE.getPath(), upgradeClass, oldDb, newDb,
                new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertEquals(printed, expectedExitCode, exitCode);
        return printed;
    }

    /** The rows of the query, columns separated by '|', rows by ';'. */
    public static String rows(File db, String query) throws SQLException
    {
        StringBuilder ret = new StringBuilder();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
                Statement stmnt = conn.createStatement(); ResultSet rs = stmnt.executeQuery(query))
        {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                if (ret.length() > 0)
                {
                    ret.append(';');
                }
                for (int i = 1; i <= columns; i++)
                {
                    ret.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
            }
        }
        return ret.toString();
    }
}
