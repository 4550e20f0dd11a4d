package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents the insertion of entries into an operation status
 * object. The data is fetched from the selected query. If no row is returned
 * by the select query no operation status entry is generated.
 * 
 */
public class OpStatusGenerator extends AbstractSQLOperation {
	/** The query. Shall be a select query. */
	private final String m_query;
	/** Method used to generate the operation status */
	private final Method m_method;

	/**
	 * Constructor sets up the configuration.
	 * @param fileName Name of xml file.
	 * @param lineNumber Line within the xml file.
	 * @param query The select query.
	 * @param method Operation status method.
	 */
	public OpStatusGenerator(String fileName, int lineNumber, String query,
			Method method) {
		super(fileName, lineNumber);
		m_query = query;
		m_method = method;
	}

	/**
	 * Executes the select query and afterwards generates an operation status
	 * entry for each row.
	 * @param conn Connection to the database.
	 * @return Operation status
	 * @throws SQLException Exception thrown on SQL error.
	 */
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn)
			throws SQLException {
		// Closing this statement in cleanUp also closes the result set, as JDBC specifies.
		ResultSet rs = getStatement(conn).executeQuery(m_query);
		// One entry is added per row. A query with no rows leaves the plain ok status.
		APIOperationStatus ret = APIOperationStatus.getOkStatus();
		while (rs.next()) {
			// The column count sets the number of arguments. For example, selecting three columns
			// calls the method with three Strings.
			int nCols = rs.getMetaData().getColumnCount();
			String[] args = new String[nCols];
			for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
				// JDBC columns are 1-based. Every value is read as a String, so the status method
				// must take only String parameters. SQL NULL arrives as null.
				args[i] = rs.getString(i + 1);
			}
			ret.addStatus(generateOpStatus(args));
		}
		return ret;
	}

	/**
	 * Calls the method passed during construction of the object. The method
	 * is called depending on the number of columns returned by the query.
	 * At most five arguments are supported.
	 * 
	 * @param args list of arguments.
	 * @return Operation status
	 */
	private APIOperationStatus generateOpStatus(String[] args) {
		// Reflection failures become UPGRADE_ERROR entries instead of exceptions, so the remaining
		// rows are still processed.
		APIOperationStatus ret = APIOperationStatus.getOkStatus();
		try {
			// args.length must equal the method's parameter count. A mismatch raises
			// IllegalArgumentException, which is reported as an upgrade error.
			switch (args.length) {
			case 0:
				// The method must return an APIOperationStatus. Any other return type throws
				// ClassCastException, which none of these catch blocks handles.
				ret.addStatus((APIOperationStatus) generate0());
				break;
			case 1:
				ret.addStatus((APIOperationStatus) generate1(args[0]));
				break;
			case 2:
				ret.addStatus((APIOperationStatus) generate2(args[0], args[1]));
				break;
			case 3:
				ret.addStatus((APIOperationStatus) generate3(args[0], args[1],
						args[2]));
				break;
			case 4:
				ret.addStatus((APIOperationStatus) generate4(args[0], args[1],
						args[2], args[3]));
				break;
			case 5:
				ret.addStatus((APIOperationStatus) generate5(args[0], args[1],
						args[2], args[3], args[4]));
				break;
			default:
				// More than five columns is reported as a status entry instead of calling the
				// method.
				ret.addStatus(TdbUpgradeOperationStatus
						.ILLEGAL_ARG_NUMBER_OP_STATUS_GENERATION(m_method
								.getName(), args.length));
				break;
			}
		} catch (IllegalArgumentException e) {
			ret.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
		} catch (IllegalAccessException e) {
			ret.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
		} catch (InvocationTargetException e) {
			ret.addStatus(TdbUpgradeOperationStatus.UPGRADE_ERROR(e.toString()));
		}
		return ret;
	}

	/**
	 * The method has to be called with arguments of type String. It is assumed
	 * that the called method has no arguments.
	 */
	private Object generate0() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		return m_method.invoke(null, new Object[] { null });
	}

	/**
	 * The method has to be called with arguments of type String. It is assumed
	 * that the called method has one argument.
	 */
	private Object generate1(String arg1) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// The null receiver means m_method must be static. For an instance method, invoke throws
		// NullPointerException.
		return m_method.invoke(null, arg1);
	}

	/**
	 * The method has to be called with arguments of type String. It is assumed
	 * that the called method has two arguments.
	 */
	private Object generate2(String arg1, String arg2)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		return m_method.invoke(null, arg1, arg2);
	}

	/**
	 * The method has to be called with arguments of type String. It is assumed
	 * that the called method has three arguments.
	 */
	private Object generate3(String arg1, String arg2, String arg3)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		return m_method.invoke(null, arg1, arg2, arg3);
	}

	/**
	 * The method has to be called with arguments of type String. It is assumed
	 * that the called method has four arguments.
	 */
	private Object generate4(String arg1, String arg2, String arg3, String arg4)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		return m_method.invoke(null, arg1, arg2, arg3, arg4);
	}

	/**
	 * The method has to be called with arguments of type String. It is assumed
	 * that the called method has five arguments.
	 */
	private Object generate5(String arg1, String arg2, String arg3, String arg4,
			String arg5) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		return m_method.invoke(null, arg1, arg2, arg3, arg4, arg5);
	}

	/**
	 * Getter function. No query information is provided.
	 * @return Always null.
	 */
	@Override
	public String getMostRecentQuery() {
		return null;
	}

}
