package lorlara.tresos.tdbupgradev1v2.commands;

import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. 
 * 
 */
public class ConvertStringToDouble extends AbstractSQLOperationFactory {
	/** Configuration name of target table */
	private final static String ATTR_DEST_TABLE = "TgtTable";
	/** Configuration name of target field */
	private final static String ATTR_DEST_FIELD = "TgtField";
	/** Name of config file node (equals to Java class base name). */
	private final static String COMMAND = "ConvertStringToDouble";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName,
			int line, Map<String, String> attributes) throws Exception {
		// Each check throws when the key is missing, so the get below only runs for present keys.
		// A present but empty attribute passes through unchanged.
		if (!attributes.containsKey(ATTR_DEST_TABLE)) {
			handleMissingParameter(ATTR_DEST_TABLE, COMMAND, fileName, line);
		}
		String destTable = attributes.get(ATTR_DEST_TABLE);
		if (!attributes.containsKey(ATTR_DEST_FIELD)) {
			handleMissingParameter(ATTR_DEST_FIELD, COMMAND, fileName, line);
		}
		String destField = attributes.get(ATTR_DEST_FIELD);
		// The file name and line are passed on so that SQL errors from the converter point back to
		// this element.
		return new StringToDoubleConverter(fileName, line, destTable, destField);
	}
}
