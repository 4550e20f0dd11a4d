package lorlara.tresos.tdbupgradev1v2.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.Test;

public class CommandFactoriesTest
{
    /**
     * Returns the message of the exception createSQLOperation throws. If nothing is thrown, fail
     * ends the test, and the return after it only satisfies the compiler.
     */
    private static String error(AbstractSQLOperationFactory factory, Map<String, String> attributes)
    {
        try
        {
            factory.createSQLOperation("f.sql", 3, attributes);
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    private static String missing(String command, String parameter)
    {
        return "Syntax Error: Command \"" + command + "\" at: f.sql, line: 3 misses parameter " + parameter + ".";
    }

    @Test
    public void eachFactoryNamesItsMissingParameter()
    {
        // Each map leaves out one required attribute, and the message must name exactly that one.
        assertEquals(missing("ConvertStringToDouble", "TgtField"), error(new ConvertStringToDouble(), Map.of("TgtTable", "T")));
        assertEquals(missing("CustomInsert", "InsertClass"), error(new CustomInsert(), Map.of()));
        assertEquals(missing("DirectInsert", "TgtAttrs"),
                error(new DirectInsert(), Map.of("SrcTable", "S", "TgtTable", "T", "SrcAttrs", "a")));
        assertEquals(missing("GenerateOpStatus", "OpStatus"), error(new GenerateOpStatus(), Map.of("CheckQuery", "select 1")));
        assertEquals(missing("Query", "Query"), error(new Query(), Map.of()));
        assertEquals(missing("QueryInsert", "TgtAttrs"), error(new QueryInsert(), Map.of("SrcQuery", "select 1", "TgtTable", "T")));
        // SQLFile reports its command as Queries, not by its class name.
        assertEquals(missing("Queries", "Queries"), error(new SQLFile(), Map.of()));
    }

    @Test
    public void unknownCustomClassesAndStatusMethodsAreRejected()
    {
        // The given class name loses its surrounding newlines and spaces and gets the commands
        // package in front before it is looked up.
        assertEquals("Syntax Error: Custom SQL operation class \"lorlara.tresos.tdbupgradev1v2.commands.custom.Nope\", file: f.sql,"
                + " line: 3 does not exist.", error(new CustomInsert(), Map.of("InsertClass", "\n custom.Nope\n")));
        // An unknown status name is reported as a method missing from the generated status class.
        assertEquals("lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus does not provide method NOPE",
                error(new GenerateOpStatus(), Map.of("CheckQuery", "select 1", "OpStatus", "NOPE")));
    }

    @Test
    public void statusGenerationNeedsAsManyColumnsAsTheMethodHasParameters() throws Exception
    {
        // An in-memory database is enough, because the check queries only select constants.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:"))
        {
            // The same status method is fed six columns here and two below, and the two cases are
            // reported with different codes.
            APIOperationStatus sixColumns = new GenerateOpStatus().createSQLOperation("f.sql", 3,
                    Map.of("CheckQuery", "select 1, 2, 3, 4, 5, 6", "OpStatus", "SKIP_SERVICE_CONN_PROTOTYPE")).executeSQL(conn);
            APIOperationStatus twoColumns = new GenerateOpStatus().createSQLOperation("f.sql", 3,
                    Map.of("CheckQuery", "select 1, 2", "OpStatus", "SKIP_SERVICE_CONN_PROTOTYPE")).executeSQL(conn);

            // The generated message sits two levels down in the returned status tree.
            APIOperationStatus status = sixColumns.getChildren().get(0).getChildren().get(0);
            // Both mismatches give severity 4.
            assertEquals(4, sixColumns.getSeverity());
            assertEquals("TDBUPGRADEV1V2_102: The operation status SKIP_SERVICE_CONN_PROTOTYPE cannot be generated from 6 columns.",
                    status.getMessage(true));
            assertEquals(4, twoColumns.getSeverity());
            // With two columns the error carries code 101, not the 102 given for six columns.
            assertEquals("TDBUPGRADEV1V2_101", twoColumns.getChildren().get(0).getChildren().get(0).getCode());
        }
    }
}
