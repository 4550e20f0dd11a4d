package lorlara.tresos.tdbupgradev1v2.commandfile;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;
import lorlara.tresos.tdbupgradev1v2.commands.TableRowInsertionException;
import lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus;

import java.sql.Connection;
import java.util.List;

/**
 * The wrapper class for a command file. It takes a file name and creates and holds the corresponding list of SQL operations.
 */
public class CommandFile
{
  /**
   * Parsed once in the constructor and reused on every executeOperations call.
   */
  private List<AbstractSQLOperation> m_sqlOps;

  /**
   * Constructor. Calls <code>CommandFileParser.parseFile(fileName)</code> to create the corresponding list of SQL operations.
   * 
   * @param fileName
   *          The plugin resource name of the file.
   * @throws Exception
   *           is thrown in case resource file could not be read or contained syntax errors.
   */
  public CommandFile(String fileName) throws Exception
  {
    m_sqlOps = CommandFileParser.parseFile(fileName);
  }

  /**
   * Does nothing at the moment. It can be used to release any used resources within the SQL operations.
   * 
   * @param conn
   *          the database connection.
   */
  public void cleanup(Connection conn)
  {

  }

  /**
   * This method executes the sql operations that have been initialized by the constructor.
   * 
   * @param conn
   *          the database connection
   * @return an upgrade status object
   */
  public APIOperationStatus executeOperations(Connection conn)
  {
    APIOperationStatus status = APIOperationStatus.getOkStatus();

    try
    {
      // Each operation's status is merged into one result, so an operation that reports a failure
      // does not stop later ones.
      for (AbstractSQLOperation ins : m_sqlOps)
      {
        status.addStatus(ins.executeSQL(conn));
      }
    }
    catch (TableRowInsertionException e)
    {
      // A TableRowInsertionException ends the loop, so the remaining operations of this file are
      // not run. The error is returned in the status, not thrown.
      status.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
    }

    return status;
  }
  
 }
