/*
 * Upgrades a database from source version 3.1.4 to the helper's TARGET_VERSION_402 by handing a
 * shared TDBUpgradeHelper the current database file, the new file, a list of command files and the
 * upgrade status from the DBModelUpgrade base class. The command files are built from the fixed
 * list of resource names on the first upgrade, then kept in a static field and reused.
 */
package lorlara.tresos.tdbupgradev1v2;

import lorlara.tresos.tdbupgradev1v2.commandfile.CommandFile;
import lorlara.tresos.tdbupgradev1v2.internal.TDBUpgradeHelper;
import lorlara.tresos.tresosdb.api.log.TresosDBException;
import lorlara.tresos.tresosdb.api.model.DBModelUpgrade;

import java.util.ArrayList;

public class TDBUpgradeV1V2  extends DBModelUpgrade {

  private static final String SOURCE_VERSION = "3.1.4";

  private static final TDBUpgradeHelper UPGRADE_HELPER = new TDBUpgradeHelper(SOURCE_VERSION, TDBUpgradeHelper.TARGET_VERSION_402);

  /**
   * Plugin resource paths of the command files; the helper turns them into the list passed to
   * every upgrade.
   */
  private static final String[] COMMAND_FILE_NAMES = {
    "commandfiles/ddl/30_Startup.sql",
    "commandfiles/swcd/10_SWCompPortsInterfacesOverview.sql",
    "commandfiles/swcd/20_SWCompPortsInterfacesDetails.sql",
    "commandfiles/swcd/30_Datatypes.sql",
    "commandfiles/swcd/50_InternalBehavior.sql",
    "commandfiles/swcd/60_Implementation.sql",
    "commandfiles/swcd/70_ModeManagement.sql",
    "commandfiles/swcd/80_MeasurementCalibration.sql",
    "commandfiles/swcd/90_SystemModelMapping.sql",
    "commandfiles/swcd/91_EndToEndProtection.sql",
    "commandfiles/sysd/10_Topology.sql",
    "commandfiles/sysd/20_SoftwareComposition.sql",
    "commandfiles/sysd/30_Communication.sql",
    "commandfiles/sysd/40_Gateways.sql",
    "commandfiles/sysd/50_CanTp.sql",
    "commandfiles/sysd/60_FrTp.sql",
    "commandfiles/sysd/65_LinTp.sql",
    "commandfiles/sysd/70_Nm.sql",
    "commandfiles/sysd/80_CustomAttributes.sql",
    
  };
  
  private static ArrayList<CommandFile> s_CommandFiles = null;
  
  private static ArrayList<CommandFile> getCommandFiles()
  {
    // The list is built only on the first call; being static, it is shared by all instances of
    // this class.
    if (s_CommandFiles == null)
    {
      s_CommandFiles = UPGRADE_HELPER.initCommandFiles(COMMAND_FILE_NAMES);
    }
    return s_CommandFiles;
  }

  @Override
  protected void doUpgrade() throws TresosDBException {
    UPGRADE_HELPER.doUpgrade(getTresosDB().getDbFile(), getTresosDBNewFile(),  getCommandFiles(), getUpgradeStatus());
  }

}
