/*
 * Runs the V3.2-to-V2 upgrade class on a source built from the project_314 script followed by the
 * project_320 script. It checks that the result agrees with the V1 upgrade where the steps are
 * shared, and that data the 3.2 source keeps in other columns arrives in the same target columns.
 * Building, running and the '|'/';' row layout come from UpgradeTestSupport.
 */
package lorlara.tresos.tdbupgradev1v2;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.SAMPLE_WARNINGS;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.database;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.script;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.upgrade;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Only the upgrade class name passed to the launcher differs from the V1 test.
 */
public class TDBUpgradeV32V2Test
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Reads back only the parts that differ between the two source layouts, plus row counts for
     * the shared steps.
     */
    @Test
    public void upgradesTheSample320Database() throws Exception
    {
        // Both scripts run on the same file in order, so the 320 script works on the tables the
        // 314 script created.
        File oldDb = database(m_tmp.newFile("old.tdb"), script("stubs/db/project_314.sql"), script("stubs/db/project_320.sql"));
        File newDb = new File(m_tmp.getRoot(), "new.tdb");

        // The log and exit code 0 are the same as for the V1 upgrade.
        assertEquals(SAMPLE_WARNINGS, upgrade(TDBUpgradeV32V2.class.getName(), oldDb, newDb, 0));

        // platform types emitted by BSW in their own column, without a custom attribute
        assertEquals("9|BSW|0", rows(newDb, "select count(*), group_concat(distinct typeEmitter),"
                + " (select count(*) from MAN_CustomAttributes where name = 'TypeEmitter') from SWC2_AutosarDataType where ID > 24"));
        // encodings from encoding_Enum and encoding_String, the invalid value from value_Integer, no FIBEX base type
        assertEquals("WithInvalid|sint8;FibexType|uint8;Single|float32;Char16|uint16",
                rows(newDb, "select t.shortName, i.shortName from SWC2_AutosarDataType t"
                        + " join CMN2_SwDataDefProps p on p.SwDataDefProps_AutosarDataType_ID = t.ID"
                        + " join SWC2_AutosarDataType i on i.ID = p.SwDataDefProps_ImplementationDataType_ID"
                        + " where t.ID in (11, 15, 16, 19) order by t.ID"));
        // values merged from the typed columns, value_String kept as the verbatim text
        assertEquals("C1Value|31.0|0x1F;C2Value|2.5|null;C3Value|1.0|null;C4Value|1179903.0|12:00:ff;C5Value|65.0|null;"
                + "C6Value|null|hello;Speed_initVal|null|0x0A;Ref_initVal|null|null;Speed_invalidVal|255.0|null;"
                + "Raw_invalidVal|4095.0|0f:ff;Ref_invalidVal|-1.0|null",
                rows(newDb, "select shortLabel, value_Numerical, value_VerbatimString from CMN2_ValueSpecification"
                        + " where ID between 3 and 8 or ID > 16 order by ID"));
        // the shared steps
        assertEquals("3|2|3|3|18", rows(newDb, "select (select count(*) from REF2_LinEventTriggeredFrame_linUnconditionalFrame),"
                + " (select count(*) from REF2_LinSporadicFrame_substitutedFrame), (select count(*) from SYS2_SegmentPosition),"
                + " (select count(*) from SYS2_NmClusterCoupling), (select count(*) from MAN_CustomAttributes)"));
    }
}
