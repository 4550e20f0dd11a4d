/*
 * Checks that the generated factory takes each code's severity from its registration and formats
 * the code's message pattern with the given parameters.
 */
package lorlara.tresos.tdbupgradev1v2.generated.operationstatus;

import static org.junit.Assert.assertEquals;

import lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus.TdbUpgradeOperationStatusFactory;

import org.junit.Test;

public class TdbUpgradeOperationStatusTest
{
    @Test
    public void factoryGivesRegisteredSeverityAndFormattedMessage()
    {
        TdbUpgradeOperationStatusFactory factory = new TdbUpgradeOperationStatusFactory();

        TdbUpgradeOperationStatus warning = factory.newStatus(TdbUpgradeOperationStatus.CODE_SKIP_MDGP_OF_SR_INTERFACE,
                new Object[] {"/Pkg/SrIf", "Modes"});
        // Severity 2 marks a warning and 4 an error. With true, the message is prefixed by its
        // code, and this pattern places the second parameter before the first.
        assertEquals(2, warning.getSeverity());
        assertEquals("TDBUPGRADEV1V2_103: The mode declaration group prototype Modes of the sender-receiver interface"
                + " /Pkg/SrIf is not converted.", warning.getMessage(true));

        TdbUpgradeOperationStatus error = factory.newStatus(TdbUpgradeOperationStatus.CODE_UPGRADE_FAILED,
                new Object[] {"3.1.4", "4.0.2", "disk full"});
        assertEquals(4, error.getSeverity());
        assertEquals("The upgrade of the database from model version 3.1.4 to 4.0.2 failed: disk full",
                error.getMessage(false));
    }
}
