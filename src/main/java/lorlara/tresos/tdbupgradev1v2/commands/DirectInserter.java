package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class represents inserting data from one table to another. The data
 * to be inserted is selected from the source table. If selected data already
 * exists in the target table it is replaced.
 * 
 */
public class DirectInserter extends AbstractSQLOperation {
	/**
	 * The inserter executing the query.
	 */
	private final QueryInserter m_queryInserter;

	/**
	 * Constructor instantiates QueryInserter which actually executes the
	 * query.
	 * @param fileName Name of xml file.
	 * @param lineNumber Line within the xml file.
	 * @param sourceTable Name of the source table.
	 * @param sourceAttributes Name of the source attributes to be selected.
	 * @param destTable Name of the target table.
	 * @param destAttributes Name of the target attributes to be filled with data.
	 */
	public DirectInserter(String fileName, int lineNumber, String sourceTable, String sourceAttributes, String destTable, String destAttributes) {
		// Example: SrcTable "A" and SrcAttrs "x, y" give "select x, y from A". QueryInserter wraps
		// that in an insert or replace into the target table.
		super(fileName, lineNumber);
		StringBuffer srcQuery = new StringBuffer();
		srcQuery.append("select ");
		srcQuery.append(sourceAttributes);
		srcQuery.append(" from ");
		srcQuery.append(sourceTable);
		// The inner inserter gets the same file and line, so its messages point to this element.
		m_queryInserter = new QueryInserter(fileName, lineNumber, srcQuery.toString(), destTable, destAttributes);
	}

	/**
	 * Execute the prepared query.
	 * @param conn Connection to the database.
	 * @return Operation status
	 * @throws SQLException Exception thrown on SQL error.
	 */
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn)
		throws SQLException {
		// Calling doExecuteSQL instead of executeSQL lets an SQLException reach this object's
		// executeSQL. There it is wrapped with the query from getMostRecentQuery below.
		m_queryInserter.doExecuteSQL(conn);
		return APIOperationStatus.getOkStatus();
	}

	/**
	 * Getter for the most recent query.
	 * @return The query to be executed.
	 */
	@Override
	public String getMostRecentQuery() {
		// Delegating makes error reports show the generated insert statement rather than this
		// class name.
		return m_queryInserter.getMostRecentQuery();
	}
}
