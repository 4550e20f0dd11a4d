package lorlara.tresos.tdbupgradev1v2.commandfile;

import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperationFactory;
import lorlara.tresos.tdbupgradev1v2.plugin.PluginTdbUpgradeV1V2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * This class parses a command file and creates a list of corresponding SQL operations.</br>
 * Lines starting with <code>--</code> are comments, lines starting with <code>#</code> name a command,
 * lines starting with <code>@</code> start an attribute <code>@name=value</code> of the current command,
 * and all other lines are appended to the value of the current attribute.
 */
public class CommandFileParser
{
  /** Lines starting with this token are comments and will be ignored */
  private static final String TOKEN_COMMENT = "--";
  /** Lines starting with this token contain a SQL operation instruction */
  private static final String TOKEN_COMMAND = "#";
  /** Lines starting with this token contain data for the current SQL operation instruction in the form <code>@attributeName=attributeValue</code> */
  private static final String TOKEN_ATTRIBUTE = "@";
  /** Separates the attribute name from the attribute value in an attribute line */
  private static final String TOKEN_EQUALS = "=";

  /** The base package for all SQL operations */
  private static final String COMMAND_BASE_PACKAGE = "lorlara.tresos.tdbupgradev1v2.commands.";

  /**
   * buffers the sql operation factories to avoid creating a factory twice.
   */
  private static Map<String, AbstractSQLOperationFactory> s_factoryMap = new HashMap<String, AbstractSQLOperationFactory>();
  
  
  /**
   * The command file parser implementation. 
   * 
   * @param fileName the plugin resource name of the file.
   * @return a list of initialized SQL operations.
   * @throws Exception is thrown is the resource file could not be read or contained syntax errors.
   */
  public static List<AbstractSQLOperation> parseFile(String fileName) throws Exception
  {
    /**
     * Opens the resource fileName from the plugin bundle
     */
    InputStream instream = FileLocator.openStream(PluginTdbUpgradeV1V2.getDefault().getBundle(), new Path(fileName),
        false);

    // No charset is given, so the file is decoded with the platform default charset.
    InputStreamReader rd = new InputStreamReader(instream);
    BufferedReader reader = new BufferedReader(rd);

    String line = null;           // holding the currently read line
    int lineNumber = 0;           // line number of the current line
    // Each operation is created with the line of its '#' command rather than the line where
    // parsing closes it.
    int commandLine = 0;          // line of the corresponding command
    
    AbstractSQLOperationFactory inserterFactory = null; // current factory
    // One map instance is cleared and refilled for every command, so it only holds the current
    // command's attributes.
    Map<String, String> attributes = new HashMap<String, String>(); // holds the attribute names and values for the following SQL operation.
    String attributeName = null;  // current attribute name
    String attributeValue = null; // current attribute value

    List<AbstractSQLOperation> sqlOps = new ArrayList<AbstractSQLOperation>();

    try
    {

      // Lines before the first '#' command are ignored, because attribute and data lines are only
      // taken while a factory is set.
      while ((line = reader.readLine()) != null)
      {
        // Counted before the comment check, so skipped lines still advance the number. A line is
        // tested as a comment first, so a '--' line never starts a command.
        lineNumber++;

        // start to parse
        if (line.length() >= TOKEN_COMMENT.length() && 
            TOKEN_COMMENT.equals(line.substring(0, TOKEN_COMMENT.length())))
        {
          // this is a comment line, so we skip the line
          continue;
        }
        // else
        if (line.length() >= TOKEN_COMMAND.length() && 
            TOKEN_COMMAND.equals(line.substring(0, TOKEN_COMMAND.length())))
        {
          // the current SQL statement is finished
          if (inserterFactory != null) 
          {
            // if already existing, add the last attribute to the current set of attributes, 
            // then create the corresponding SQL operation and add it to the list 
            if (attributeName != null && attributeValue != null)
            {
              // Values are trimmed only when stored. Leading and trailing blank lines and spaces
              // of a multi-line value are dropped, while inner line breaks remain.
              attributes.put(attributeName, attributeValue.trim());
            }
            // A command is only emitted when the next '#' arrives. The last one is emitted after
            // the loop.
            sqlOps.add(inserterFactory.createSQLOperation(fileName, commandLine, attributes));
            // clear attributes for next SQL statement
            attributes.clear();
            // Reset so that an attribute is never carried into the next command.
            attributeName = null;
            attributeValue = null;
          }
          // start with next SQL statement
          commandLine = lineNumber;
          // The factory is looked up at the command line itself, so an unknown command fails here,
          // with this line number, before its attributes are read.
          inserterFactory = processCommandToken(line, lineNumber, fileName);
        }
        else
        {
          // go on with next attribute
          if (line.length() >= TOKEN_ATTRIBUTE.length() && TOKEN_ATTRIBUTE.equals(line.substring(0, TOKEN_ATTRIBUTE.length())))
          {
            // add last attribute to list
            if (inserterFactory != null)
            {
              if (attributeName != null && attributeValue != null)
              {
                // A repeated attribute name within one command overwrites the earlier value.
                attributes.put(attributeName, attributeValue.trim());
              }
              // Example: '@Table = T1' gives the name 'Table' and the raw value ' T1', later
              // stored as 'T1'.
              List<String> attr = processAttributeToken(line, lineNumber, fileName);
              attributeName = attr.get(0);
              attributeValue = attr.size() > 1 ? attr.get(1) : "";
            }
          }
          else
          {
            // this is SQl data line, so append to current attribute value
            if (inserterFactory != null)
            {
              // Data lines before the first '@' of a command are dropped. An empty line matches no
              // token and lands here, which keeps blank lines inside a value.
              if (attributeName != null && attributeValue != null)
              {
                // append line break to data
                attributeValue += "\n";
                // append new line to data
                attributeValue += line;
                
              }
            }
          }
        }

      }
      // the last SQL statement is finished
      if (inserterFactory != null) 
      {
        if (attributeName != null && attributeValue != null)
        {
          attributes.put(attributeName, attributeValue.trim());
        }
        // Emits the final command, which no following '#' line closes.
        sqlOps.add(inserterFactory.createSQLOperation(fileName, commandLine, attributes));
      }
    }
    catch (Exception e)
    {
      // rethrow exception - reader will be closed by finally block.
      throw e;
    }
    finally
    {
      // Closing the BufferedReader also closes the bundle stream, on success and on failure.
      reader.close();
    }

    return sqlOps;
  }

  /**
   * Parses a token to {@link AbstractSQLOperationFactory} object,
   * if the corresponding {@link AbstractSQLOperationFactory} can be found it is returned. <br/>
   * <code>
   * #DBTableRowInserter
   * ...
   * </code>
   * will result in:<br/>
   * <code>lorlara.tresos.tdbupgradev1v2.commands.DBTableRowInserter</code> <br/>
   * if the factory does not exist, an exception will be thrown. A buffer will be used to store
   * and return the created factories. So the initialization is done only once.
   * 
   * @param token
   *          The input token, corresponding to an AbstractSQLOperationFactory
   * @param lineNumber
   *          The line number of the token in the command file
   * @param fileName
   *          The fileName of the command file
   * @return Returns a AbstractSQLOperationFactory which created the right
   *         AbstractSQLOperation
   * @throws Exception
   *           If a factory class with the full name of the token could not be
   *           found
   */
  private static AbstractSQLOperationFactory processCommandToken(String token, int lineNumber, String fileName) throws Exception
  {
    // Everything after '#' is used untrimmed, so trailing spaces on the command line become part
    // of the class name and it cannot be found.
    String className = COMMAND_BASE_PACKAGE + token.substring(1);
    
    // already buffered - return from buffer
    if (s_factoryMap.containsKey(className))
    {
      // The map is static, so one factory instance per command name is shared by all files parsed
      // in this class loader.
      return s_factoryMap.get(className);
    }

    Class<? extends AbstractSQLOperationFactory> factoryClass = null;
    try
    {
      // The cast is unchecked. The type is only checked when the new instance is assigned below.
      factoryClass =  (Class<? extends AbstractSQLOperationFactory>) Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // ... and throw parsing exception
      StringBuffer buf = new StringBuffer();
      buf.append("Syntax Error: Command \"");
      buf.append(className);
      buf.append("\", file: ");
      buf.append(fileName);
      buf.append(", line: ");
      buf.append(lineNumber);
      buf.append(" does not exist.");

      throw new Exception(buf.toString());
    }
    AbstractSQLOperationFactory factory = null;
    try
    {
      // Requires an accessible no-argument constructor. IllegalAccessException is not caught here
      // and propagates unchanged.
      factory = factoryClass.newInstance();
    }
    catch (InstantiationException e)
    {
      // ... and throw parsing exception
      StringBuffer buf = new StringBuffer();
      buf.append("Syntax Error: Command \"");
      buf.append(className);
      buf.append("\", file: ");
      buf.append(fileName);
      buf.append(", line: ");
      buf.append(lineNumber);
      buf.append(" could not be instantiated.");

      throw new Exception(buf.toString());
    }
    
    // no factory created - throw exception
    if (factory == null)
    {
      // ... and throw parsing exception
      StringBuffer buf = new StringBuffer();
      buf.append("Syntax Error: Command \"");
      buf.append(className);
      buf.append("\", file: ");
      buf.append(fileName);
      buf.append(", line: ");
      buf.append(lineNumber);
      buf.append(" is not derived from ISQLOperationFactory.");

      throw new Exception(buf.toString());
    }
    
    // buffer and return factory
    s_factoryMap.put(className, factory);
    return factory;
  }

  /**
   * Parses the attribute token. The new line token starts with a '@' - character
   * followed by at least one character. The given line looks like the following pattern:</br>
   * 
   * <pre>
   * '@' ( alpha )
   * </pre>
   * The end of the attribute name is defined by an equals in the line: '=', which must occur.
   * The value for the attribute follows after it. Example:</br>
   * 
   * <pre>
   * '@' "MyName" '=' ... the rest here will be the value
   * </pre>
   * In this case "MyName" is the attribute name and the value follows separated by
   * the equals. All chars between the first and the equals belong to the name,
   * surrounding whitespace is trimmed.
   * 
   * 
   * @param attributeLine
   *          The complete line, that starts with '@'
   * @param lineNumber
   *          The current line number
   * @param fileName
   *          The current file name of the command file currently being parsed
   * @return The attribute name as first string and remaining part of the string in the second element of the list of strings, separated by the equals.
   * @throws Exception
   *           if the equals is missing or the name is empty
   */
  private static List<String> processAttributeToken(String attributeLine, int lineNumber, String fileName) throws Exception
  {
    // find index of equals
    int index = attributeLine.indexOf(TOKEN_EQUALS);
    
    // the equals is missing or leaves no room for a name
    if (index < 2)
    {
      // Index -1 means there is no '=', and 1 means '@=' with an empty name. The first '=' ends
      // the name, so any later '=' stays in the value.
      StringBuffer buf = new StringBuffer();
      buf.append("Unexpected '");
      buf.append(TOKEN_EQUALS);
      buf.append("' detected in file: ");
      buf.append(fileName);
      buf.append(", line: ");
      buf.append(lineNumber);
      buf.append(".");

      throw new Exception(buf.toString());
    }

    // get attribute name and trim it
    String attrName = attributeLine.substring(1, index).trim();
    
    // the return argument
    List<String> ret = new ArrayList<String>(2);

    // add the attribute name to the return argument
    ret.add(attrName);
    // When '=' is the last character, the value is the empty string, e.g. '@Name=' gives ''.
    if (attributeLine.length() >= index + 1)
    {
      // add the remaining string of the attribute line to the return argument 
      ret.add(attributeLine.substring(index + 1, attributeLine.length()));
    }

    // return first and second string in a list
    return ret;
  }

}
