package lorlara.tresos.tdbupgradev1v2.commands;

import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. For
 * every possible element within this file an instance of AbstractSQLOperation
 * shall be created.
 * 
 */
public abstract class AbstractSQLOperationFactory {
	/**
	 * Method creating instances of AbstractSQLOperation depending on the 
	 * passed configuration options.
	 * @param fileName Name of the inserter configuration file.
	 * @param line The line where the element has been read from.
	 * @param attributes XML attributes of the element.
	 * @return AbstractSQLOperation instance
	 * @throws Exception Thrown on syntax error.
	 */
	public abstract AbstractSQLOperation createSQLOperation(String fileName, int line, Map<String, String> attributes)
		throws Exception;

	/**
	 * Helper method creating a syntax error message and throwing it.
	 * @param parameterName Name of the missing parameter.
	 * @param commandName Name of the operation process.
	 * @param fileName Name of the XML file 
	 * @param line Line within the XML file.
	 * @throws Exception is always thrown.
	 */
	protected void handleMissingParameter(String parameterName, String commandName, String fileName, int line)
	throws Exception {
		// This method never returns normally. Callers read the attribute right after calling it
		// and rely on this throw to stop first. Example: Syntax Error: Command "QueryInsert" at:
		// a.xml, line: 12 misses parameter TgtTable.
		StringBuffer buf = new StringBuffer();
		buf.append("Syntax Error: Command \"");
		buf.append(commandName);
		buf.append("\" at: ");
		buf.append(fileName);
		buf.append(", line: ");
		buf.append(line);
		buf.append(" misses parameter ");
		buf.append(parameterName);
		buf.append(".");
		throw new Exception(buf.toString());
	}
}
