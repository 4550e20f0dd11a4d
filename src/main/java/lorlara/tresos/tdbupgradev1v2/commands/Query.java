package lorlara.tresos.tdbupgradev1v2.commands;

import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. 
 * 
 */
public class Query extends AbstractSQLOperationFactory {
	/** Configuration name of source queries */
	private final static String QUERY  = "Query";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName,
			int line, Map<String, String> attributes) throws Exception {
		// The attribute and the command share the name "Query", so one constant serves as both.
		if (!attributes.containsKey(QUERY)) {
			handleMissingParameter(QUERY, QUERY, fileName, line);
		}
		String srcQuery = attributes.get(QUERY);
		return new QueryExecutor(fileName, line, srcQuery);
	}
}
