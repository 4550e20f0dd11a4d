/*
 * Upgrades a database from source version 3.2.0 to the helper's TARGET_VERSION_403 the same way
 * the 3.1.4 upgrade does, through a shared TDBUpgradeHelper that gets the current and new database
 * files, the command files and the upgrade status. Its command files come from the 32To40 folder
 * and add services, BSW module description and LIN slave configuration steps to those of the 3.1.4
 * path. The parsed command files are built once and cached in a static field.
 */
package lorlara.tresos.tdbupgradev1v2;

import lorlara.tresos.tdbupgradev1v2.commandfile.CommandFile;
import lorlara.tresos.tdbupgradev1v2.internal.TDBUpgradeHelper;
import lorlara.tresos.tresosdb.api.log.TresosDBException;
import lorlara.tresos.tresosdb.api.model.DBModelUpgrade;

import java.util.ArrayList;

public class TDBUpgradeV32V2 extends DBModelUpgrade {

  private static final String SOURCE_VERSION = "3.2.0";

  /**
   * One static helper, shared by every instance and fixed to the source and target versions of
   * this upgrade path.
   */
  private static final TDBUpgradeHelper UPGRADE_HELPER = new TDBUpgradeHelper(SOURCE_VERSION, TDBUpgradeHelper.TARGET_VERSION_403);

  /**
   * Plugin resource paths under the 32To40 folder; keep them apart from the 3.1.4 list, whose
   * files sit directly under commandfiles.
   */
  private static final String[] COMMAND_FILE_NAMES = {
    "commandfiles/32To40/ddl/30_Startup.sql",
    "commandfiles/32To40/swcd/10_SWCompPortsInterfacesOverview.sql",
    "commandfiles/32To40/swcd/20_SWCompPortsInterfacesDetails.sql",
    "commandfiles/32To40/swcd/30_Datatypes.sql",
    "commandfiles/32To40/swcd/50_InternalBehavior.sql",
    "commandfiles/32To40/swcd/60_Implementation.sql",
    "commandfiles/32To40/swcd/70_ModeManagement.sql",
    "commandfiles/32To40/swcd/80_MeasurementCalibration.sql",
    "commandfiles/32To40/swcd/90_SystemModelMapping.sql",
    "commandfiles/32To40/swcd/91_EndToEndProtection.sql",
    "commandfiles/32To40/swcd/100_Services.sql",
    "commandfiles/32To40/swcd/110_BSWModuleDescription.sql",
    "commandfiles/32To40/sysd/10_Topology.sql",
    "commandfiles/32To40/sysd/20_SoftwareComposition.sql",
    "commandfiles/32To40/sysd/30_Communication.sql",
    "commandfiles/32To40/sysd/40_Gateways.sql",
    "commandfiles/32To40/sysd/50_CanTp.sql",
    "commandfiles/32To40/sysd/60_FrTp.sql",
    "commandfiles/32To40/sysd/65_LinTp.sql",
    "commandfiles/32To40/sysd/70_Nm.sql",
    "commandfiles/32To40/sysd/75_LinSlaveConfig.sql",
    "commandfiles/32To40/sysd/80_CustomAttributes.sql",
    
  };
  
  private static ArrayList<CommandFile> s_CommandFiles = null;
  
  private static ArrayList<CommandFile> getCommandFiles()
  {
    // Built on first use and then reused, so these resource names are turned into command files at
    // most once while the field stays non-null.
    if (s_CommandFiles == null)
    {
      s_CommandFiles = UPGRADE_HELPER.initCommandFiles(COMMAND_FILE_NAMES);
    }
    return s_CommandFiles;
  }

  @Override
  protected void doUpgrade() throws TresosDBException {
    // The database file and the new file both come from the base class, as does the status object
    // the helper is given.
    UPGRADE_HELPER.doUpgrade(getTresosDB().getDbFile(), getTresosDBNewFile(), getCommandFiles(), getUpgradeStatus());
  }
  
  
}
