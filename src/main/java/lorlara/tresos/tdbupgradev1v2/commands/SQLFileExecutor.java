package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class represents the execution of a sequence of queries separated by
 * semicolons.
 * 
 */
public class SQLFileExecutor extends AbstractSQLOperation {
	private final String[] m_queries;
	private String m_currentQuery = null;

	/**
	 * Constructor sets up the configuration.
	 * @param fileName Name of xml file.
	 * @param lineNumber Line within the xml file.
	 * @param queries The queries to be executed, separated by semicolons.
	 */
	public SQLFileExecutor(String fileName, int lineNumber, String queries) {
		super(fileName, lineNumber);
		// Every semicolon splits, including one inside a quoted literal. split drops trailing
		// empty pieces, so "a;b;" gives two queries, while "a;;b" gives three with an empty middle
		// one.
		m_queries = queries.split(";");
	}

	/**
	 * Executes all queries one after another.
	 * @param conn Connection to the database.
	 * @return Operation status
	 * @throws SQLException Exception thrown on SQL error.
	 */
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn)
			throws SQLException {
		// One statement is reused for every query.
		Statement stmnt = getStatement(conn);
		for (String currentQuery : m_queries) {
			// The query is set before execute, so a failing query is the one reported by
			// getMostRecentQuery.
			m_currentQuery = currentQuery;
			stmnt.execute(currentQuery);
		}

		return APIOperationStatus.getOkStatus();
	}

	/**
	 * Getter for the most recent query.
	 * @return The query executed last, or an empty string if none was executed.
	 */
	@Override
	public String getMostRecentQuery() {
		return m_currentQuery == null ? "" : m_currentQuery;
	}

}
