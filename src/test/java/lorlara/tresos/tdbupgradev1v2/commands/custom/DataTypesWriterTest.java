package lorlara.tresos.tdbupgradev1v2.commands.custom;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.templateWithSource;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTypesWriterTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File target()
    {
        return new File(m_tmp.getRoot(), "target.tdb");
    }

    @Test
    public void updatesTheArrayElementFoundByNameAndType() throws Exception
    {
        try (Connection conn = templateWithSource(m_tmp.getRoot(), "dbtemplate.tdb", "stubs/db/project_314.sql");
                Statement stmnt = conn.createStatement())
        {
            // 'elem' of type 10 exists as element 77; element 10 merely has the type's ID
            stmnt.executeUpdate("insert into CMN2_ImplementationDataTypeElement (ID, shortName, ImplementationDataType_SubElement_ID)"
                    + " values (10, 'other', 5), (77, 'elem', 10)");
            new DataTypesWriter("f.sql", 1).executeSQL(conn);
        }
        assertEquals("10|other|null|null|5;77|elem|TYPE_REFERENCE|4|23",
                rows(target(), "select ID, shortName, category, arraySize, ImplementationDataType_SubElement_ID"
                        + " from CMN2_ImplementationDataTypeElement where ID in (10, 77) order by ID"));
    }
}
