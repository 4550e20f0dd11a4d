package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class represents the insertion of entries into a table. The values to
 * be inserted are fetched from a select query. Existing entries are replaced.
 * 
 */
public class QueryInserter extends AbstractSQLOperation {
	/** The insert query built from the select query. */
	private final String m_Query;

	/**
	 * Constructor sets up the configuration.
	 * @param fileName Name of xml file.
	 * @param lineNumber Line within the xml file.
	 * @param sourceQuery The select query.
	 * @param destTable Name of the table to which the data is inserted.
	 * @param destAttrs Name of the attributes within the table.
	 */
	public QueryInserter(String fileName, int lineNumber, String sourceQuery, String destTable, String destAttrs) {
		super(fileName, lineNumber);
		StringBuffer query = new StringBuffer();
		// Example: destTable "T", destAttrs "a, b" and sourceQuery "select x, y from S" give
		// "insert or replace into T\n(a, b\n)select x, y from S;". A row that collides on a unique
		// key is replaced.
		query.append("insert or replace into ");
		query.append(destTable);
		query.append("\n(");
		query.append(destAttrs);
		query.append("\n)");
		query.append(sourceQuery);
		query.append(";");
		m_Query = query.toString();
	}

	/**
	 * Executes the prepared insert query.
	 * @param conn Connection to the database.
	 * @return Operation status
	 * @throws SQLException Exception thrown on SQL error.
	 */
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn)
			throws SQLException {
		Statement stmnt = getStatement(conn);
		stmnt.execute(m_Query);
		return APIOperationStatus.getOkStatus();
	}

	/**
	 * Getter for the most recent query.
	 * @return The query to be executed.
	 */
	@Override
	public String getMostRecentQuery() {
		return m_Query;
	}
}
