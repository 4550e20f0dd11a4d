/*
 * Runs DataTypesWriter on its own. runWriter copies dbtemplate.tdb, attaches a source database
 * built from the given SQL as System, runs the target statements on the copy and then the writer.
 * The tests check how array elements are matched, how a platform type and a constraint are chosen
 * from limits, invalid values and custom attributes, and that packages and platform types already
 * in the target are reused.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.script;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.runWriter;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTypesWriterTest
{
    /**
     * Each test gets a fresh folder, because runWriter always writes target.tdb and source.tdb
     * under it.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void updatesTheArrayElementFoundByNameAndArray() throws Exception
    {
        // 'elem' of array 23 exists as element 77; element 10 merely has the ID of the element's type
        File target = runWriter(m_tmp.getRoot(), new DataTypesWriter("f.sql", 1), "dbtemplate.tdb",
                "insert into CMN2_ImplementationDataTypeElement (ID, shortName, ImplementationDataType_SubElement_ID)"
                        + " values (10, 'other', 5), (77, 'elem', 23)", script("stubs/db/project_314.sql"));
        // Element 10 keeps its null category and size, so the match goes by name and parent array,
        // not by ID. Element 77 gets TYPE_REFERENCE and size 4.
        assertEquals("10|other|null|null|5;77|elem|TYPE_REFERENCE|4|23",
                rows(target, "select ID, shortName, category, arraySize, ImplementationDataType_SubElement_ID"
                        + " from CMN2_ImplementationDataTypeElement where ID in (10, 77) order by ID"));
    }

    /** The sample's tables, emptied of the datatype rows. */
    static final String EMPTY_DATATYPES = "delete from SWC_Datatype; delete from SWC_ARLimit; delete from CMN_SwDataDefProps;"
            + " delete from SWC_ValueSpecification; delete from SWC_RecordElement; delete from SWC_ArrayElement;"
            + " delete from MAN_CustomAttributes;";

    /**
     * Each of the 14 source types targets one rule, and the results are read back per type.
     */
    @Test
    public void picksPlatformTypeAndConstraintByTheRules() throws Exception
    {
        // The target statements are empty. The source is the sample followed by EMPTY_DATATYPES
        // and the rows below, so only these 14 types and one orphan array element exist.
        File target = runWriter(m_tmp.getRoot(), new DataTypesWriter("f.sql", 1), "dbtemplate.tdb", "",
                script("stubs/db/project_314.sql"), EMPTY_DATATYPES + "insert into SWC_Datatype (ID, Datatype_Type, shortName, ARPackage_Datatype_ID, numberOfBits,"
                        + " maxNumberOfChars) values (1, 'IntegerType', 'OpenU8', 1, null, null), (2, 'IntegerType', 'OpenInvalid', 1, null, null),"
                        + " (3, 'IntegerType', 'Unknown', 1, null, null), (4, 'IntegerType', 'NotIntegral', 1, null, null),"
                        + " (5, 'IntegerType', 'Infinite', 1, null, null), (6, 'IntegerType', 'FibexInvalid', 1, null, null),"
                        + " (7, 'IntegerType', 'FibexN', 1, null, null), (8, 'IntegerType', 'InvalidInside', 1, null, null),"
                        + " (9, 'OpaqueType', 'Opaque8', 1, 8, null), (10, 'OpaqueType', 'Opaque24', 1, 24, null),"
                        + " (11, 'OpaqueType', 'Opaque0', 1, null, null), (12, 'FooType', 'Foo', 1, null, null),"
                        + " (13, 'StringType', 'NoMax', 1, null, null), (14, 'IntegerType', 'InvalidAbove', 1, null, null);"
                        + "insert into SWC_ARLimit (value, intervalType, ARLimit_RangeOfLowerLimit_ID, ARLimit_RangeOfUpperLimit_ID) values"
                        + " ('-1', 'OPEN', 1, null), ('256', 'OPEN', null, 1), ('0', 'OPEN', 2, null), ('10', 'CLOSED', null, 2),"
                        + " ('0', 'open', 3, null), ('10', 'CLOSED', null, 3), ('0.5', 'CLOSED', 4, null), ('10', 'CLOSED', null, 4),"
                        + " ('-inf', 'CLOSED', 5, null), ('Infinity', 'CLOSED', null, 5), ('0', 'CLOSED', 6, null), ('10', 'CLOSED', null, 6),"
                        + " ('0', 'CLOSED', 8, null), ('100', 'CLOSED', null, 8), ('0', 'CLOSED', 14, null), ('100', 'CLOSED', null, 14);"
                        + "insert into CMN_SwDataDefProps (ID, SwDataDefProps_PrimitiveType_ID) values (1, 6), (2, 8), (3, 2), (4, 14);"
                        + "insert into SWC_ValueSpecification (ValueSpecification_Type, PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID, value)"
                        + " values ('IntegerLiteral', 1, 200), ('IntegerLiteral', 2, 50), ('IntegerLiteral', 3, 0), ('IntegerLiteral', 4, 300);"
                        + "insert into MAN_CustomAttributes (class, class_ID, name, value) values ('IntegerType', 6, 'BaseDataType', 'UInt16'),"
                        + " ('IntegerType', 7, 'BaseDataType', 'UInt8_n');"
                        + "insert into SWC_ArrayElement (ID, shortName, maxNumberOfElements, ArrayElement_ArrayType_ID, ArrayElement_Type_ID)"
                        + " values (1, 'orphan', 2, 99, 9)");
        // OpenU8 keeps its open limits -1 and 256 and still gets uint8. Unknown's lowercase 'open'
        // interval comes out null. NotIntegral's 0.5 lower limit gives uint32, and Infinite's
        // infinite limits become INFINITE with uint32. FibexInvalid's invalid value 200 widens its
        // upper limit from 10 to 200, and it gets uint8 although its BaseDataType is UInt16.
        // InvalidInside's 50 within 0..100 changes nothing. Opaque types go by bit count: 8 gives
        // uint8, while 24 and unset give uint32. FooType gets uint32.
        assertEquals("OpenU8|uint8|-1|OPEN|256|OPEN;OpenInvalid|uint8|0|CLOSED|10|CLOSED;Unknown|uint8|0|null|10|CLOSED;"
                + "NotIntegral|uint32|0.5|CLOSED|10|CLOSED;Infinite|uint32||INFINITE||INFINITE;"
                + "FibexInvalid|uint8|0|CLOSED|200|CLOSED;FibexN|null|null|null|null|null;InvalidInside|uint8|0|CLOSED|100|CLOSED;"
                + "Opaque8|uint8|null|null|null|null;Opaque24|uint32|null|null|null|null;Opaque0|uint32|null|null|null|null;"
                + "Foo|uint32|null|null|null|null",
                rows(target, "select t.shortName, i.shortName, c.lowerLimit, c.lowerLimitIntervalType, c.upperLimit,"
                        + " c.upperLimitIntervalType from SWC2_AutosarDataType t"
                        + " join CMN2_SwDataDefProps p on p.SwDataDefProps_AutosarDataType_ID = t.ID"
                        + " left join SWC2_AutosarDataType i on i.ID = p.SwDataDefProps_ImplementationDataType_ID"
                        + " left join CMN2_DataConstrRule r on r.DataConstrRule_DataConstr_ID = p.SwDataDefProps_DataConstr_ID"
                        + " left join CMN2_InternalConstrs c on c.InternalConstrs_DataConstrRule_ID = r.ID where t.ID < 13 order by t.ID"));
        // the invalid value 300 above the limits 0..100 raises the range to uint16
        assertEquals("uint16", rows(target, "select i.shortName from CMN2_SwDataDefProps p join SWC2_AutosarDataType i"
                + " on i.ID = p.SwDataDefProps_ImplementationDataType_ID where p.SwDataDefProps_AutosarDataType_ID = 14"));
        // FibexN, whose BaseDataType is UInt8_n, gets implementation type ID -1, which the join
        // above turned into an all-null row.
        assertEquals("-1", rows(target, "select SwDataDefProps_ImplementationDataType_ID from CMN2_SwDataDefProps"
                + " where SwDataDefProps_AutosarDataType_ID = 7"));
        // The string type without maxNumberOfChars gets arraySize -1 and points at its own type
        // 13. The element of the missing array 99 is still written, with no category, keeping size
        // 2 and parent 99.
        assertEquals("NoMax|TYPE_REFERENCE|-1|13;orphan|null|2|99", rows(target, "select shortName, category, arraySize,"
                + " ImplementationDataType_SubElement_ID from CMN2_ImplementationDataTypeElement order by ID"));
    }

    /**
     * The target already holds part of the platform package tree and one platform type, so the
     * writer must not create them a second time.
     */
    @Test
    public void reusesPackagesAndPlatformTypesThatExist() throws Exception
    {
        // AUTOSAR_Platform 50 with child BaseTypes 51, and a VALUE type uint8 with ID 900, exist
        // before the writer runs.
        File target = runWriter(m_tmp.getRoot(), new DataTypesWriter("f.sql", 1), "dbtemplate.tdb",
                "insert into CMN2_ARPackage (ID, shortName, ARPackage_ArPackage_ID) values (50, 'AUTOSAR_Platform', null),"
                        + " (51, 'BaseTypes', 50); insert into SWC2_AutosarDataType (ID, category, shortName) values (900, 'VALUE', 'uint8')",
                script("stubs/db/project_314.sql"));
        // Only the missing ImplementationDataTypes and DataConstrs packages are added, as 52 and
        // 53 under 50; no second AUTOSAR_Platform is made.
        assertEquals("AUTOSAR_Platform|50|null;BaseTypes|51|50;DataConstrs|53|50;ImplementationDataTypes|52|50",
                rows(target, "select shortName, ID, ARPackage_ArPackage_ID from CMN2_ARPackage where ID >= 50 order by shortName"));
        // There is still exactly one uint8 type, and all seven base types go into the existing
        // BaseTypes package 51.
        assertEquals("1|7|51", rows(target, "select (select count(*) from SWC2_AutosarDataType where shortName = 'uint8'),"
                + " count(*), min(ARPackage_SwBaseType_ID) from CMN2_SwBaseType where ARPackage_SwBaseType_ID = 51"));
        // The sample's datatype 10 points at the existing uint8 row 900 as its implementation
        // type.
        assertEquals("900", rows(target, "select SwDataDefProps_ImplementationDataType_ID from CMN2_SwDataDefProps"
                + " where SwDataDefProps_AutosarDataType_ID = 10"));
    }
}
