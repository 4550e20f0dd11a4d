/*
 * Tests the value specification writer and the signal init/invalid value writer in two forms each.
 * One form reads a single value column. The ar32To40 form reads the typed value_Float,
 * value_Integer, value_Boolean and value_String columns, after the 314 and 320 scripts load the
 * template_403 database. Every test reads results through the same CMN2_ValueSpecification query:
 * type, label, numeric value and string.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.script;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.runWriter;
import static org.junit.Assert.assertEquals;

import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValueWritersTest
{
    /**
     * Ordering by ID fixes the row order that the expected strings depend on.
     */
    private static final String VALUE_SPECS = "select ValueSpecification_Type, shortLabel, value_Numerical, value_VerbatimString"
            + " from CMN2_ValueSpecification order by ID";

    /**
     * Leaves two system signals behind ISignals A and B. SysA carries 1 in its last column,
     * matching the only data def props row; SysB carries null there. In both signal tests, only A
     * ends up with specifications.
     */
    private static final String NO_SIGNALS = "delete from SYS_AbstractSignal; delete from SYS_ISignal; delete from SWC_ValueSpecification;"
            + " delete from MAN_CustomAttributes; delete from CMN_SwDataDefProps;"
            + " insert into CMN_SwDataDefProps (ID, SwDataDefProps_PrimitiveType_ID) values (1, 12);"
            + " insert into SYS_AbstractSignal values (1, 'SystemSignal', 'SysA', 12, 1), (2, 'SystemSignal', 'SysB', 13, null);"
            + " insert into SYS_ISignal values (1, 'A', 1), (2, 'B', 2);";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The target string is empty throughout this class, and the SQL strings run in the order
     * given.
     */
    private File run(AbstractSQLOperation writer, String template, String... sql) throws Exception
    {
        return runWriter(m_tmp.getRoot(), writer, template, "", sql);
    }

    @Test
    public void valueSpecificationWriterMapsUnknownTypesToTextAndDropsUnparsableNumbers() throws Exception
    {
        File db = run(new ValueSpecificationWriter("f.sql", 1), "dbtemplate.tdb", script("stubs/db/project_314.sql"),
                "delete from SWC_ValueSpecification; insert into SWC_ValueSpecification (ValueSpecification_Type, shortName, value)"
                        + " values ('FooLiteral', 'foo', '0x10'), ('IntegerLiteral', 'bad', 'abc')");
        // The unknown FooLiteral becomes a text specification that keeps '0x10' in both value
        // columns. The IntegerLiteral 'abc' cannot be parsed, so both of its columns stay null.
        assertEquals("TextValueSpecification|foo|0x10|0x10;NumericalValueSpecification|bad|null|null", rows(db, VALUE_SPECS));
    }

    @Test
    public void valueSpecificationWriter32KeepsTheStringBesideTheMergedValue() throws Exception
    {
        File db = run(new lorlara.tresos.tdbupgradev1v2.commands.custom.ar32To40.ValueSpecificationWriter("f.sql", 1),
                "dbtemplate_403.tdb", script("stubs/db/project_314.sql"), script("stubs/db/project_320.sql"),
                "delete from SWC_ValueSpecification; insert into SWC_ValueSpecification (ValueSpecification_Type, shortName,"
                        + " value_Float, value_Integer, value_Boolean, value_String) values ('FooLiteral', 'foo', null, 7, null, 'seven'),"
                        + " ('IntegerLiteral', 'bad', null, null, null, 'abc'), ('IntegerLiteral', 'none', null, null, null, null),"
                        + " ('RealLiteral', 'both', 0.5, 3, null, null)");
        // Unlike the single-column writer, this one keeps 'bad's unparsable 'abc' as the string
        // with a null number. For 'both', the float 0.5 is taken over the integer 3.
        assertEquals("TextValueSpecification|foo|7|seven;NumericalValueSpecification|bad|null|abc;"
                + "NumericalValueSpecification|none|null|null;NumericalValueSpecification|both|0.5|null", rows(db, VALUE_SPECS));
    }

    @Test
    public void signalWriterUsesTheStringAttributesOnlyWithoutValueSpecifications() throws Exception
    {
        File db = run(new SignalInvalidValueInitValueWriter("f.sql", 1), "dbtemplate.tdb", script("stubs/db/project_314.sql"),
                NO_SIGNALS + "insert into SWC_ValueSpecification (ID, ValueSpecification_Type, PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID,"
                        + " value) values (1, 'OpaqueLiteral', null, '01:02'), (2, 'IntegerLiteral', 1, 7);"
                        + " insert into MAN_CustomAttributes (class, class_ID, name, value) values"
                        + " ('SystemSignal', 1, 'InitialValueString', '0x0B'), ('SystemSignal', 1, 'InvalidValueString', '0x0A'),"
                        + " ('SystemSignal', 2, 'InitialValueString', 'xyz'), ('SystemSignal', 2, 'InvalidValueString', 'xyz')");
        // The OpaqueLiteral '01:02' becomes A's initial value 258, that is 1 * 256 + 2. The
        // IntegerLiteral tied to data def props 1 gives A's invalid value 7. SysA's 0x0B and 0x0A
        // strings go unused, and SysB's 'xyz' adds no rows.
        assertEquals("NumericalValueSpecification|A_initVal|258|01:02;NumericalValueSpecification|A_invalidVal|7|7",
                rows(db, VALUE_SPECS));
    }

    @Test
    public void signalWriter32MergesTheTypedColumnsAndIgnoresTheStringAttributes() throws Exception
    {
        File db = run(new lorlara.tresos.tdbupgradev1v2.commands.custom.ar32To40.SignalInvalidValueInitValueWriter("f.sql", 1),
                "dbtemplate_403.tdb", script("stubs/db/project_314.sql"), script("stubs/db/project_320.sql"), NO_SIGNALS
                        + "insert into SWC_ValueSpecification (ID, ValueSpecification_Type, PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID,"
                        + " value_Integer, value_Boolean, value_String) values (1, 'BooleanLiteral', null, null, 1, null),"
                        + " (2, 'IntegerLiteral', 1, 7, 1, 'x');"
                        + " insert into MAN_CustomAttributes (class, class_ID, name, value) values ('SystemSignal', 2, 'InitialValueString', '0x0B')");
        // Spec 2 has both integer 7 and boolean 1, and the integer is kept along with 'x'. The
        // boolean-only spec 1 gives A's initial value 1, and SysB's 0x0B string gives nothing.
        assertEquals("NumericalValueSpecification|A_initVal|1|null;NumericalValueSpecification|A_invalidVal|7|x",
                rows(db, VALUE_SPECS));
    }
}
