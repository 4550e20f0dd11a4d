/*
 * Checks that ConvertStringToDouble rewrites a text column in place as real numbers, reading
 * octal, hex, binary and decimal notation and writing null where no number can be read.
 */
package lorlara.tresos.tdbupgradev1v2.commands;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertStringToDoubleTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File table(String values) throws Exception
    {
        File db = m_tmp.newFile();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
                Statement stmnt = conn.createStatement())
        {
            // The column v has no declared type, so the inserted strings stay text until the
            // conversion replaces them.
            stmnt.executeUpdate("create table T (ID integer primary key, v); insert into T (v) values " + values);
            new ConvertStringToDouble().createSQLOperation("f.sql", 3, Map.of("TgtTable", "T", "TgtField", "v"))
                    .executeSQL(conn);
        }
        return db;
    }

    @Test
    public void convertsEachNumberBase() throws Exception
    {
        // '010' is octal 8 and '-0x1F' is -31. '0b101' is 5, and '08' gives 8.0 even though it is
        // not a valid octal number. 'abc', a lone '-' and null all become null.
        File db = table("('010'), ('-0x1F'), ('0b101'), ('-2.5'), ('0.5'), ('08'), ('abc'), ('-'), (null)");
        assertEquals("8.0;-31.0;5.0;-2.5;0.5;8.0;null;null;null", rows(db, "select v from T order by ID"));
    }
}
