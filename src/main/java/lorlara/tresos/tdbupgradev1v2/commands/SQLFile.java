package lorlara.tresos.tdbupgradev1v2.commands;

import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. 
 * 
 */
public class SQLFile extends AbstractSQLOperationFactory {
	/** Configuration name of source queries */
	private final static String QUERIES  = "Queries";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName,
			int line, Map<String, String> attributes) throws Exception {
		// The attribute and the command share the name "Queries", so one constant serves as both.
		if (!attributes.containsKey(QUERIES)) {
			handleMissingParameter(QUERIES, QUERIES, fileName, line);
		}
		String srcQueries = attributes.get(QUERIES);
		return new SQLFileExecutor(fileName, line, srcQueries);
	}
}
