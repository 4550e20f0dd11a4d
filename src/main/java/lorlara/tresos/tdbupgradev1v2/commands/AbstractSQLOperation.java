package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * This is a baseclass for all classes used to insert data. It handles releasing
 * of all allocated resources as well as some functionality which is commonly
 * used in derived classes. On the other hand the class forcing the usage of an
 * API which is convenient in this situation only.
 * 
 */
public abstract class AbstractSQLOperation {
	/**
	 * Name of the XML file.
	 */
	private final String m_fileName;
	/**
	 * Line number within the XML file.
	 */
	private final int m_lineNumber;
	/**
	 * Resources allocated while inserting data which have to be released.
	 */
	private ArrayList<Object> m_allocatedResources = new ArrayList<Object>();

	/**
	 * Constructor does nothing besides setting up the member attributes.
	 * @param fileName The name of the xml file.
	 * @param lineNumber The line number within the xml file.
	 */
	public AbstractSQLOperation(String fileName, int lineNumber) {
		m_fileName = fileName;
		m_lineNumber = lineNumber;
	}

	/**
	 * Executes the SQL operation encapsulated by the derived classes. This
	 * method also cleans up all allocated resources. SQL exceptions are caught
	 * and wrapped by a TableRowInsertionException.
	 * @param conn Connection to the database.
	 * @return Status of the operation.
	 * @throws TableRowInsertionException Exception is thrown on recognized SQL errors.
	 */
	public APIOperationStatus executeSQL(Connection conn) throws TableRowInsertionException {
		// doExecuteSQL runs inside the try so that any SQLException from a subclass is wrapped
		// with the XML file name and line of this element, plus the query the subclass reports
		// through getMostRecentQuery.
		try {
			return doExecuteSQL(conn);
		} catch (SQLException e) {
			throw new TableRowInsertionException(e, m_fileName, m_lineNumber, getMostRecentQuery());
		} finally {
			// cleanUp runs on success and on failure. If it throws, that exception replaces
			// whatever the try block returned or threw.
			cleanUp();
		}
	}

	/**
	 * This is the one and only abstract method using the SQL connection. This
	 * method has to be implemented by all derived classes. If any statement
	 * allocation is performed this shall be done by using getStatement().
	 * @param conn Connection which has to be used if any direct connection
	 * access is necessary.
	 * @return Status of the operation.
	 * @throws TableRowInsertionException Exception is thrown on recognized errors.
	 * @throws SQLException Exception is thrown on unrecognized SQL error.
	 */
	protected abstract APIOperationStatus doExecuteSQL(Connection conn)
		throws SQLException, TableRowInsertionException;

	/**
	 * Helper function.
	 * @param rs ResultSet
	 * @param index Index of field
	 * @return A java Long object if the retrieved value is an integer value.
	 * null otherwise.
	 */
	protected Long safeGetLong(ResultSet rs, int index) {
		try {
			// getObject returns whatever type the driver chose. Only an Integer is accepted, so
			// SQL NULL, a Long or other number, and a read error all give null.
			Object tmp = rs.getObject(index);
			if (!(tmp instanceof Integer)) {
				return null;
			}
			// Widening int to long never changes the value.
			return Long.valueOf((Integer)tmp);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Helper function.
	 * @param rs ResultSet
	 * @param index Index of field
	 * @return A java Double object if the retrieved value is an double value.
	 * null otherwise.
	 */
	protected Double safeGetDouble(ResultSet rs, int index) {
		try {
			// Only a value the driver returns as Double is accepted. SQL NULL, other numeric types
			// and read errors all give null.
			Object tmp = rs.getObject(index);
			if (!(tmp instanceof Double)) {
				return null;
			}
			return (Double)tmp;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Safely sets a Java Long object to a PreparedStatement.
	 * @param stmnt A prepared statement.
	 * @param index 1 based parameter index.
	 * @param val Java Long object to set.
	 * @throws SQLException may be thrown on SQL errors.
	 */
	protected void safeSetLong(PreparedStatement stmnt, int index, Long val) throws SQLException {
		// A null Long becomes SQL NULL typed INTEGER. Passing it to setLong would unbox it and
		// throw NullPointerException.
		if (null == val) {
			stmnt.setNull(index, java.sql.Types.INTEGER);
		} else {
			stmnt.setLong(index, val);
		}
	}

	/**
	 * Safely sets a Java Double object to a PreparedStatement.
	 * @param stmnt A prepared statement.
	 * @param index 1 based parameter index.
	 * @param val Java Double object to set.
	 * @throws SQLException may be thrown on SQL errors.
	 */
	protected void safeSetDouble(PreparedStatement stmnt, int index, Double val) throws SQLException {
		if (null == val) {
			// A null Double becomes SQL NULL typed DOUBLE instead of being unboxed.
			stmnt.setNull(index, java.sql.Types.DOUBLE);
		} else {
			stmnt.setDouble(index, val);
		}
	}

	/**
	 * Virtual method only providing a default implementation.
	 * Derived classes using a inserter providing any additional information
	 * are responsible for overriding this method to get some meaningful
	 * output. 
	 * @return Most recent query.
	 */
	protected String getMostRecentQuery() {
		// The base class knows no query, so error reports fall back to the class name.
		return getClass().getCanonicalName();
	}

	/**
	 * Fetches a prepared statement from a connection. Resources allocated this
	 * way are released automatically by the cleanUp() method.
	 * @param conn A valid database connection.
	 * @param query The query used to construct the prepared statement.
	 * @return A prepared statement.
	 * @throws SQLException Exception may be thrown by the connection.
	 */
	protected PreparedStatement getPreparedStatement(Connection conn, String query) throws SQLException {
		PreparedStatement ret = null;
		// A null connection yields null, and nothing is registered for cleanup.
		if (null == conn) {
			return ret;
		}
		ret = conn.prepareStatement(query);
		if (null != ret) {
			// Registering the statement is what lets cleanUp close it. Statements a subclass
			// creates directly on the connection are not tracked here.
			m_allocatedResources.add(ret);
		}
		return ret;
	}

	/**
	 * Fetches a statement from a connection. Resources allocated this
	 * way are released automatically by the cleanUp() method.
	 * @param conn A valid database connection.
	 * @return A statement.
	 * @throws SQLException Exception may be thrown by the connection.
	 */
	protected Statement getStatement(Connection conn) throws SQLException {
		Statement ret = null;
		if (null == conn) {
			return ret;
		}
		ret = conn.createStatement();
		if (null != ret) {
			m_allocatedResources.add(ret);
		}
		return ret;
	}

	/**
	 * Fetches a ResultSet containing primary key values from a statement.
	 * Resources allocated this way are released automatically by the
	 * cleanUp() method.
	 * @param stmnt A statement.
	 * @return A ResultSet.
	 * @throws SQLException Exception may be thrown by the statement object.
	 */
	protected ResultSet getGeneratedKeys(Statement stmnt) throws SQLException {
		if (null == stmnt) {
			return null;
		}
		ResultSet ret = stmnt.getGeneratedKeys();
		if (null != ret) {
			// Result sets from generated keys are tracked too, so cleanUp closes them along with
			// the statements.
			m_allocatedResources.add(ret);
		}
		return ret;
	}

	/**
	 * Releases previously allocated statements, prepared statements and result sets.
	 * @throws SQLException Thrown on SQL error.
	 */
	private void releaseStatements() throws SQLException {
		// Only Statement and ResultSet entries are closed; any other object in the list is
		// skipped.
		for(Object obj : m_allocatedResources) {
			if (obj instanceof Statement) {
				((Statement)obj).close();
			} else if (obj instanceof ResultSet) {
				((ResultSet)obj).close();
			}
		}
	}

	/**
	 * Cleans up all previously allocated resources.
	 * @throws TableRowInsertionException Thrown on SQL error.
	 */
	protected void cleanUp() throws TableRowInsertionException {
		try {
			releaseStatements();
		} catch (SQLException e) {
			throw new TableRowInsertionException(e, m_fileName, m_lineNumber, getMostRecentQuery());
		} finally {
			// The list is cleared even when a close fails, so a later executeSQL on this object
			// never closes the same statement twice.
			m_allocatedResources.clear();
		}
	}
}
