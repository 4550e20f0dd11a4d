/*
 * Runs the full V1-to-V2 upgrade on a sample source database built from the project_314 script,
 * then checks table by table what lands in the new database, along with the log and exit code.
 * Each test builds the source in a JUnit temporary folder with database(), runs the upgrade class
 * through upgrade(), which asserts the exit code, and reads results back with rows(). rows() joins
 * columns with '|' and rows with ';' and prints a SQL null as the word null, so every expected
 * string follows that layout. The second test drops a source table so that one command fails, and
 * shows that the other command files still run.
 */
package lorlara.tresos.tdbupgradev1v2;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.SAMPLE_WARNINGS;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.database;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.script;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both tests run the upgrade class TDBUpgradeV1V2 through the host launcher and never call it
 * directly.
 */
public class TDBUpgradeV1V2Test
{
    /**
     * The rule gives each test its own folder, deleted afterwards, so the fixed names old.tdb and
     * new.tdb never clash between tests.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Besides the sample script, the extra SQL adds value specification 17 and signal 5, so the
     * new database holds five signals and one more value than the script alone.
     */
    @Test
    public void upgradesTheSample314Database() throws Exception
    {
        // plus a signal whose init value has a leading zero, an octal number
        File oldDb = database(m_tmp.newFile("old.tdb"), script("stubs/db/project_314.sql"),
                "insert into SWC_ValueSpecification (ID, ValueSpecification_Type, shortName, value) values (17, 'IntegerLiteral', 'OctInit', '010');"
                        + " insert into SYS_AbstractSignal values (5, 'SystemSignal', 'SysOct', 14, 17); insert into SYS_ISignal values (5, 'Oct', 5)");
        // Only a path is made here; the file itself is written by the upgrade run below.
        File newDb = new File(m_tmp.getRoot(), "new.tdb");

        // upgrade() asserts exit code 0 and, on a mismatch, fails with the printed log as the
        // message.
        String printed = upgrade(TDBUpgradeV1V2.class.getName(), oldDb, newDb, 0);

        // The sample yields warnings only, so the log must equal SAMPLE_WARNINGS exactly,
        // including the closing 'Upgrade finished: WARNING' line; any extra message or a change in
        // order fails here.
        assertEquals(SAMPLE_WARNINGS, printed);

        // platform types, their base types and constraints, emitted by BSW
        assertEquals("25|VALUE|uint8|uint8|0|255;26|VALUE|uint16|uint16|0|65535;27|VALUE|uint32|uint32|0|4294967295;"
                + "28|VALUE|sint8|sint8|-128|127;29|VALUE|sint16|sint16|-32768|32767;30|VALUE|sint32|sint32|-2147483648|2147483647;"
                + "31|VALUE|float32|float32|null|null;32|VALUE|float64|float64|null|null;33|TYPE_REFERENCE|boolean|null|null|null",
                rows(newDb, "select t.ID, t.category, t.shortName, b.shortName, c.lowerLimit, c.upperLimit"
                        + " from SWC2_AutosarDataType t join CMN2_SwDataDefProps p on p.SwDataDefProps_AutosarDataType_ID = t.ID"
                        + " left join CMN2_SwBaseType b on b.ID = p.SwDataDefProps_BaseType_ID"
                        + " left join CMN2_DataConstrRule r on r.DataConstrRule_DataConstr_ID = p.SwDataDefProps_DataConstr_ID"
                        + " left join CMN2_InternalConstrs c on c.InternalConstrs_DataConstrRule_ID = r.ID where t.ID > 24 order by t.ID"));
        // Nine matches, one TypeEmitter attribute for each platform type with IDs 25 to 33 checked
        // just above.
        assertEquals("9", rows(newDb, "select count(*) from MAN_CustomAttributes where name = 'TypeEmitter' and value = 'BSW'"));
        // datatypes: category, platform type, and the constraint widened by the invalid value
        assertEquals("UInt8Range|TYPE_REFERENCE|uint8|0|CLOSED|255|CLOSED;WithInvalid|TYPE_REFERENCE|sint8|-1|CLOSED|100|CLOSED;"
                + "Wide|TYPE_REFERENCE|uint16|0|CLOSED|1000|CLOSED;Signed|TYPE_REFERENCE|sint16|-200|CLOSED|200|CLOSED;"
                + "NoLimits|TYPE_REFERENCE|uint32|null|null|null|null;FibexType|TYPE_REFERENCE|sint32|0|CLOSED|10|CLOSED;"
                + "Single|TYPE_REFERENCE|float32|null|null|null|null;Double|TYPE_REFERENCE|float64||INFINITE|1.5|CLOSED;"
                + "Flag|TYPE_REFERENCE|boolean|null|null|null|null;Char16|TYPE_REFERENCE|uint16|null|null|null|null;"
                + "Char8|TYPE_REFERENCE|uint8|null|null|null|null;Opaque12|TYPE_REFERENCE|uint16|null|null|null|null",
                rows(newDb, "select t.shortName, t.category, i.shortName, c.lowerLimit, c.lowerLimitIntervalType, c.upperLimit,"
                        + " c.upperLimitIntervalType from SWC2_AutosarDataType t"
                        + " join CMN2_SwDataDefProps p on p.SwDataDefProps_AutosarDataType_ID = t.ID"
                        + " join SWC2_AutosarDataType i on i.ID = p.SwDataDefProps_ImplementationDataType_ID"
                        + " left join CMN2_DataConstrRule r on r.DataConstrRule_DataConstr_ID = p.SwDataDefProps_DataConstr_ID"
                        + " left join CMN2_InternalConstrs c on c.InternalConstrs_DataConstrRule_ID = r.ID where t.ID < 25 order by t.ID"));
        // string, array and record elements
        assertEquals("Text|ARRAY|TYPE_REFERENCE|20|uint8;U8Array|ARRAY|TYPE_REFERENCE|4|UInt8Range;Rec|STRUCTURE|TYPE_REFERENCE|null|UInt8Range;"
                + "Rec|STRUCTURE|TYPE_REFERENCE|null|Double",
                rows(newDb, "select t.shortName, t.category, e.category, e.arraySize, et.shortName from CMN2_ImplementationDataTypeElement e"
                        + " join SWC2_AutosarDataType t on t.ID = e.ImplementationDataType_SubElement_ID"
                        + " join CMN2_SwDataDefProps p on p.SwDataDefProps_ImplementationDataTypeElement_ID = e.ID"
                        + " join SWC2_AutosarDataType et on et.ID = p.SwDataDefProps_ImplementationDataType_ID order by t.ID, e.ID"));
        // value specifications: mapped types, parsed values as doubles, text and references kept
        assertEquals("NumericalValueSpecification|-1.0|real;NumericalValueSpecification|255.0|real;NumericalValueSpecification|31.0|real;"
                + "NumericalValueSpecification|2.5|real;NumericalValueSpecification|1.0|real;NumericalValueSpecification|1179903.0|real;"
                + "NumericalValueSpecification|65.0|real;TextValueSpecification|null|null;ArrayValueSpecification|null|null;"
                + "NumericalValueSpecification|3.0|real;RecordValueSpecification|null|null;NumericalValueSpecification|8.0|real;"
                + "ConstantReference|null|null;NumericalValueSpecification|10.0|real;NumericalValueSpecification|4095.0|real;"
                + "ConstantReference|null|null",
                rows(newDb, "select ValueSpecification_Type, value_Numerical, typeof(value_Numerical) from CMN2_ValueSpecification"
                        + " where ID <= 16 order by ID"));
        // coalesce takes the first non-null of the four parent links, so each row shows whichever
        // constant, array, record or referenced-constant ID the value belongs to; RefC1 has only
        // the referenced constant 1.
        assertEquals("C6Value|hello|6;C7Elem|3|9;C8Elem|8|11;RefC1|null|1",
                rows(newDb, "select shortLabel, value_VerbatimString, coalesce(ValueSpecification_ConstantSpecification_ID,"
                        + " ValueSpecification_ArrayValueSpecification_ID, ValueSpecification_RecordValueSpecification_ID,"
                        + " ConstantReference_Constant_ID) from CMN2_ValueSpecification where ID in (8, 10, 12, 13) order by ID"));
        // signals: network representation props, init and invalid values, the string attributes as byte arrays
        assertEquals("1|READ-ONLY|10|1|uint8;2|null|21|null|uint16;3|READ-WRITE|11|2|sint8;4|null|12|null|uint16;5|null|14|null|uint32",
                rows(newDb, "select p.SwDataDefProps_ISignal_ID, p.swCalibrationAccess, p.SwDataDefProps_ImplementationDataType_ID,"
                        + " p.SwDataDefProps_CompuMethod_ID, b.shortName from CMN2_SwDataDefProps p"
                        + " join CMN2_SwBaseType b on b.ID = p.SwDataDefProps_BaseType_ID where p.SwDataDefProps_ISignal_ID is not null"
                        + " order by p.SwDataDefProps_ISignal_ID"));
        // IDs above 16 are the value specifications inserted above or created for signals. OctInit
        // and Oct_initVal both come from the text '010' and give 8.0, because a leading zero is
        // read as octal, while the verbatim text keeps the original spelling. '0x0A' gives 10.0
        // and '0f:ff' gives 4095.0. An array init or invalid value becomes an
        // ArrayValueSpecification plus one numerical child per element, suffixed _0, _1, and these
        // children have no verbatim text.
        assertEquals("OctInit|NumericalValueSpecification|8.0|8;Speed_initVal|NumericalValueSpecification|10.0|0x0A;"
                + "Ref_initVal|ConstantReference|null|null;Oct_initVal|NumericalValueSpecification|8.0|010;"
                + "Bytes_initVal|ArrayValueSpecification|null|null;Bytes_initVal_0|NumericalValueSpecification|1.0|null;"
                + "Bytes_initVal_1|NumericalValueSpecification|2.0|null;Speed_invalidVal|NumericalValueSpecification|255.0|255;"
                + "Raw_invalidVal|NumericalValueSpecification|4095.0|0f:ff;Ref_invalidVal|NumericalValueSpecification|-1.0|-1;"
                + "Bytes_invalidVal|ArrayValueSpecification|null|null;Bytes_invalidVal_0|NumericalValueSpecification|255.0|null;"
                + "Bytes_invalidVal_1|NumericalValueSpecification|255.0|null",
                rows(newDb, "select shortLabel, ValueSpecification_Type, value_Numerical, value_VerbatimString"
                        + " from CMN2_ValueSpecification where ID > 16 order by ID"));
        // frames, with the LIN substitution order of the 'substitutedFrames' attribute
        assertEquals("1|CanFrame;2|CanFrame;3|LinUnconditionalFrame;4|LinUnconditionalFrame;5|LinUnconditionalFrame;"
                + "6|LinEventTriggeredFrame;7|LinSporadicFrame;10|FlexrayFrame",
                rows(newDb, "select ID, Frame_Type from SYS2_Frame order by ID"));
        // Ordering by rowid checks insertion order, not ID order: event-triggered frame 6 must
        // list its unconditional frames as 5, 3, 4.
        assertEquals("6|5;6|3;6|4", rows(newDb, "select * from REF2_LinEventTriggeredFrame_linUnconditionalFrame order by rowid"));
        // Sporadic frame 7 likewise keeps the order 4 then 3.
        assertEquals("7|4;7|3", rows(newDb, "select * from REF2_LinSporadicFrame_substitutedFrame order by rowid"));
        // segment positions: the repeated one removed, the reference one without its selector code
        assertEquals("501|500;601|600;602|600", rows(newDb, "select ID, SegmentPosition_MultiplexedPart_ID from SYS2_SegmentPosition"));
        // Only positions 601 and 602 get a SegmentPosition custom attribute, with values 0 and 1;
        // position 501 has none.
        assertEquals("601|0;602|1", rows(newDb, "select class_ID, value from MAN_CustomAttributes where class = 'SegmentPosition'"));
        // cluster couplings: C1-C2-C3 and F1-F2 coupled, C4-C5 differ, F3 alone with unset values
        assertEquals("CanNmClusterCoupling|1|1|null|null|null|1,2,3;FlexrayNmClusterCoupling|null|null|SCHEDULEVARIANT2|1|0|6,7;"
                + "FlexrayNmClusterCoupling|null|null|null|null|null|8",
                rows(newDb, "select c.NmClusterCoupling_Type, c.nmBusloadReductionEnabled, c.nmImmediateRestartEnabled,"
                        + " c.nmScheduleVariant, c.nmControlBitVectorEnabled, c.nmDataDisabled,"
                        + " coalesce((select group_concat(CanNmClusterCoupling_CoupledCluster_ID) from REF2_CanNmClusterCoupling_coupledCluster r"
                        + " where r.ID = c.ID), (select group_concat(FlexrayNmClusterCoupling_CoupledCluster_ID)"
                        + " from REF2_FlexrayNmClusterCoupling_coupledCluster r where r.ID = c.ID))"
                        + " from SYS2_NmClusterCoupling c order by c.NmClusterCoupling_Type, c.ID"));
        // the source's custom attributes copied
        assertEquals("16", rows(newDb, "select count(*) from MAN_CustomAttributes where ID > 13"));
    }

    /**
     * Dropping CMN_CompuMethod makes the compu method command fail; the run must then end with
     * exit code 1 but still finish the other command files.
     */
    @Test
    public void reportsAFailingCommandAndRunsTheOtherFiles() throws Exception
    {
        // The drop runs after the sample script in the same connection, so the table exists while
        // the script runs and is gone before the upgrade starts.
        File oldDb = database(m_tmp.newFile("old.tdb"), script("stubs/db/project_314.sql"), "drop table CMN_CompuMethod");
        // As in the first test, the upgrade creates this file.
        File newDb = new File(m_tmp.getRoot(), "new.tdb");

        // Exit code 1 is what the launcher returns for this failed run.
        String printed = upgrade(TDBUpgradeV1V2.class.getName(), oldDb, newDb, 1);

        // The expected text gives the SQLite code and message, the command file, the line within
        // it and the full statement. The double spaces after each label and the line breaks inside
        // the statement are matched as they are printed.
        String error = "ERROR TDBUPGRADEV1V2_101: Upgrade error: Code: 1\n"
                + "Message: [SQLITE_ERROR] SQL error or missing database (no such table: CMN_CompuMethod)\n"
                + " File:  commandfiles/swcd/80_MeasurementCalibration.sql\n"
                + " Line number:  1\n"
                + " SQL statement:  \n"
                + "insert or replace into CMN2_CompuMethod\n"
                + "(ID, shortName, category, ARPackage_CompuMethod_ID\n"
                + ")select ID, shortName, category, ARPackage_CompuMethod_ID from CMN_CompuMethod;\n";
        // Splitting on the code yields one piece more than the number of occurrences, so this
        // asserts that the error is printed exactly once.
        assertEquals(1, printed.split("ERROR TDBUPGRADEV1V2_101").length - 1);
        // Passing the log as the assertion message shows the whole output when the check fails.
        assertTrue(printed, printed.contains(error));
        // A warning still appears next to the error, which shows that steps apart from the failed
        // one produced their messages.
        assertTrue(printed, printed.contains("WARNING TDBUPGRADEV1V2_104"));
        // After the failure, the closing summary reads ERROR rather than WARNING.
        assertTrue(printed, printed.endsWith("Upgrade finished: ERROR\n"));
        // CMN2_CompuMethod stays empty because its command failed, while the three cluster
        // couplings and the 16 copied custom attributes of the first test are still there. The
        // filter leaves out the SegmentPosition and TypeEmitter attributes that the upgrade itself
        // adds.
        assertEquals("0|3|16", rows(newDb, "select (select count(*) from CMN2_CompuMethod), (select count(*) from SYS2_NmClusterCoupling),"
                + " (select count(*) from MAN_CustomAttributes where class <> 'SegmentPosition' and name <> 'TypeEmitter')"));
    }
}
