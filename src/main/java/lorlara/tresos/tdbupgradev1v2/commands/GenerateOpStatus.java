package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. For
 * the operation status entries only methods of 
 * lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus
 * class are allowed.
 * 
 */
public class GenerateOpStatus extends AbstractSQLOperationFactory {
	/** Configuration name of operation status check query */
	private final static String ATTR_CHECK_QUERY = "CheckQuery";
	/** Configuration name of the operation status attribute */
	private final static String ATTR_OPERATION_STATUS = "OpStatus";
	/** Name of config file node (equals to Java class base name). */
	private final static String COMMAND = "GenerateOpStatus";
	/** Java class used to create operation status entries. */
	private final static Class<?> OP_STATUS_CLASS = TdbUpgradeOperationStatus.class;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName, int line,
			Map<String, String> attributes) throws Exception {
		// Both attributes are required. A missing one throws before the method lookup.
		if (!attributes.containsKey(ATTR_CHECK_QUERY)) {
			handleMissingParameter(ATTR_CHECK_QUERY, COMMAND, fileName, line);
		}
		String checkQuery = attributes.get(ATTR_CHECK_QUERY);
		if (!attributes.containsKey(ATTR_OPERATION_STATUS)) {
			handleMissingParameter(ATTR_OPERATION_STATUS, COMMAND, fileName, line);
		}
		String methodName = attributes.get(ATTR_OPERATION_STATUS);
		// The method is resolved once while the config is read, so an unknown name fails here
		// rather than when the SQL runs.
		Method method = getOpStatusMethodForName(methodName);
		if (null == method) {
			StringBuffer buf = new StringBuffer();
			// Example message: "...TdbUpgradeOperationStatus does not provide method Foo", with no
			// file or line.
			buf.append(OP_STATUS_CLASS.getCanonicalName()).append(" does not provide method ").append(methodName);
			throw new Exception(buf.toString());
		}
		return new OpStatusGenerator(fileName, line, checkQuery, method);
	}
	/**
	 * Uses reflection to search for public methods of class
	 * lorlara.tresos.tdbupgradev1v2.generated.operationstatus.TdbUpgradeOperationStatus.
	 * The method name has to be passed within the xml file.
	 * @param opStatusName Name of the operation status method.
	 * @return Method object or null if name could not be found.
	 */
	private Method getOpStatusMethodForName(String opStatusName) {
		Method opStatusMethod = null;
		// getMethods lists public methods, inherited ones included. Only the name is compared, so
		// among overloads the first one returned wins, and getMethods guarantees no order.
		for (Method method : OP_STATUS_CLASS.getMethods()) {
			if (method.getName().equals(opStatusName)) {
				opStatusMethod = method;
				break;
			}
		}
		return opStatusMethod;
	}

}
