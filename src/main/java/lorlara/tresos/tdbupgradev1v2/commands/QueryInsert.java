package lorlara.tresos.tdbupgradev1v2.commands;

import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. 
 * 
 */
public class QueryInsert extends AbstractSQLOperationFactory {
	/** Configuration name of source query */
	private final static String ATTR_SRC_QUERY = "SrcQuery";
	/** Configuration name of target table */
	private final static String ATTR_TGT_TABLE = "TgtTable";
	/** Configuration name of target attributes within target table */
	private final static String ATTR_TGT_ATTRS = "TgtAttrs";
	/** Name of config file node (equals to Java class base name). */
	private final static String COMMAND = "QueryInsert";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName,
			int line, Map<String, String> attributes) throws Exception {
		// All three attributes are required and are checked in this order.
		if (!attributes.containsKey(ATTR_SRC_QUERY)) {
			handleMissingParameter(ATTR_SRC_QUERY, COMMAND, fileName, line);
		}
		String srcQuery = attributes.get(ATTR_SRC_QUERY);
		if (!attributes.containsKey(ATTR_TGT_TABLE)) {
			handleMissingParameter(ATTR_TGT_TABLE, COMMAND, fileName, line);
		}
		String tgtTable = attributes.get(ATTR_TGT_TABLE);
		if (!attributes.containsKey(ATTR_TGT_ATTRS)) {
			handleMissingParameter(ATTR_TGT_ATTRS, COMMAND, fileName, line);
		}
		String tgtAttrs = attributes.get(ATTR_TGT_ATTRS);
		// SrcQuery must be a complete select whose column count matches TgtAttrs, since
		// QueryInserter places it right after the column list.
		return new QueryInserter(fileName, line, srcQuery, tgtTable, tgtAttrs);
	}

}
