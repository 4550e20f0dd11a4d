package lorlara.tresos.tdbupgradev1v2.commands;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * This class represents a node element of the inserter configuration file. 
 * 
 */
@SuppressWarnings("unchecked")
public class CustomInsert extends AbstractSQLOperationFactory {
	/** Configuration name of the inserter class */
	private final static String ATTR_INSERT_CLASS = "InsertClass";
	/** Name of config file node (equals to Java class base name). */
	private final static String COMMAND = "CustomInsert";
	/** Name of the Java package within which all Custom inserter classes have to be stored. */
	private final static String COMMAND_BASE_PACKAGE = "lorlara.tresos.tdbupgradev1v2.commands.";

	/**
	 * Reads in the class name to be instantiated. It trims the class name from
	 * possible new line characters.
	 * @param input Parameter read from the config file.
	 * @return trimmed class name.
	 */
	private String trimMultiLineParam(String input) {
		// Only '\n' becomes a space, and trim then strips both ends. For example "\n  Foo\n"
		// becomes "Foo". A newline in the middle of the name leaves a space inside it, and the
		// class lookup fails.
		StringBuffer tmp  = new StringBuffer(input);
		// strip from newline characters
		for (int i = 0;i < tmp.length();i++) {
			if (tmp.charAt(i) == '\n') {
				tmp.setCharAt(i, ' ');
			}
		}
		return tmp.toString().trim();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractSQLOperation createSQLOperation(String fileName,
			int line, Map<String, String> attributes) throws Exception {
		if (!attributes.containsKey(ATTR_INSERT_CLASS)) {
			handleMissingParameter(ATTR_INSERT_CLASS, COMMAND, fileName, line);
		}
		// The name is always resolved inside this package, so the config gives it without the
		// prefix. For example "Foo" becomes "lorlara.tresos.tdbupgradev1v2.commands.Foo".
		String className = COMMAND_BASE_PACKAGE + trimMultiLineParam(attributes.get(ATTR_INSERT_CLASS));
		Class<? extends AbstractSQLOperation> inserterClass = null;
		try {
			// This cast is unchecked. The real type check happens after the instance is created.
			inserterClass = (Class<? extends AbstractSQLOperation>)Class.forName(className);
		} catch (ClassNotFoundException e) {
			StringBuffer buf = new StringBuffer();
			buf.append("Syntax Error: Custom SQL operation class \"");
			buf.append(className);
			buf.append("\", file: ");
			buf.append(fileName);
			buf.append(", line: ");
			buf.append(line);
			buf.append(" does not exist.");
			throw new Exception(buf.toString());
		}
		// The custom class needs a public constructor taking (String, int), matching
		// AbstractSQLOperation's. Otherwise getConstructor throws NoSuchMethodException, which
		// propagates as is.
		Class<? extends Object>[] paramTypes = new Class[2];
		paramTypes[0] = String.class;
		paramTypes[1] = Integer.TYPE;
		Object[] params = new Object[2];
		params[0] = fileName;
		params[1] = Integer.valueOf(line);
		Constructor<? extends Object> ctor = inserterClass.getConstructor(paramTypes);
		Object inserter = ctor.newInstance(params);
		// The type is checked only after construction, so the constructor of a non-matching class
		// has already run.
		if (!(inserter instanceof AbstractSQLOperation)) {
			StringBuffer buf = new StringBuffer();
			buf.append("Error: Custom SQL operation class \"");
			buf.append(className);
			buf.append("\", file: ");
			buf.append(fileName);
			buf.append(", line: ");
			buf.append(line);
			buf.append(" is not derived from AbstractSQLOperation.");
			throw new Exception(buf.toString());
		}
		return (AbstractSQLOperation) inserter;
	}
}
