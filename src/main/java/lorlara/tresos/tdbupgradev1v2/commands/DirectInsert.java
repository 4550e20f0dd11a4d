package lorlara.tresos.tdbupgradev1v2.commands;

import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. 
 * 
 */
public class DirectInsert extends AbstractSQLOperationFactory {
	/** Configuration name of source table */
	private final static String ATTR_SRC_TABLE = "SrcTable";
	/** Configuration name of target table */
	private final static String ATTR_TGT_TABLE = "TgtTable";
	/** Configuration name of source attributes within source table */
	private final static String ATTR_SRC_ATTRS = "SrcAttrs";
	/** Configuration name of target attributes within target table */
	private final static String ATTR_TGT_ATTRS = "TgtAttrs";
	/** Name of config file node (equals to Java class base name). */
	private final static String COMMAND = "DirectInsert";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName,
			int line, Map<String, String> attributes) throws Exception {
		// All four attributes are required and are checked in this order. Only the first missing
		// one is reported.
		if (!attributes.containsKey(ATTR_SRC_TABLE)) {
			handleMissingParameter(ATTR_SRC_TABLE, COMMAND, fileName, line);
		}
		String srcTable = attributes.get(ATTR_SRC_TABLE);
		if (!attributes.containsKey(ATTR_TGT_TABLE)) {
			handleMissingParameter(ATTR_TGT_TABLE, COMMAND, fileName, line);
		}
		String tgtTable = attributes.get(ATTR_TGT_TABLE);
		if (!attributes.containsKey(ATTR_SRC_ATTRS)) {
			handleMissingParameter(ATTR_SRC_ATTRS, COMMAND, fileName, line);
		}
		String srcAttrs = attributes.get(ATTR_SRC_ATTRS);
		if (!attributes.containsKey(ATTR_TGT_ATTRS)) {
			handleMissingParameter(ATTR_TGT_ATTRS, COMMAND, fileName, line);
		}
		String tgtAttrs = attributes.get(ATTR_TGT_ATTRS);
		// The attribute strings are pasted verbatim into SQL. SrcAttrs and TgtAttrs must therefore
		// list the same number of columns, in matching order.
		return new DirectInserter(fileName, line, srcTable, srcAttrs, tgtTable, tgtAttrs);
	}
}
