package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class represents the execution of a single query.
 * 
 */
public class QueryExecutor extends AbstractSQLOperation {
	/** The query to be executed. */
	private final String m_query;

	/**
	 * Constructor sets up the configuration.
	 * @param fileName Name of xml file.
	 * @param lineNumber Line within the xml file.
	 * @param query The query to be executed.
	 */
	public QueryExecutor(String fileName, int lineNumber, String query) {
		super(fileName, lineNumber);
		m_query = query;
	}

	/**
	 * Executes the query.
	 * @param conn Connection to the database.
	 * @return Operation status
	 * @throws SQLException Exception thrown on SQL error.
	 */
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn)
			throws SQLException {
		Statement stmnt = getStatement(conn);
		// The text goes to execute unchanged, so it may be any single query or update. Any result
		// it produces is discarded.
		stmnt.execute(m_query);
		return APIOperationStatus.getOkStatus();
	}

	/**
	 * Getter for the most recent query.
	 * @return The query to be executed.
	 */
	@Override
	public String getMostRecentQuery() {
		// Error reports show the full query text.
		return m_query;
	}

}
