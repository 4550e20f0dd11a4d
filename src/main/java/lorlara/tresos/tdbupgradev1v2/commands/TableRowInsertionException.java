package lorlara.tresos.tdbupgradev1v2.commands;

import java.sql.SQLException;

/**
 * Wraps an SQLException together with the script file, line number and SQL statement that caused
 * it.
 */
public class TableRowInsertionException extends Exception {

    private static final long serialVersionUID = 1L;
    private String m_offendingFileName;
    private int m_lineNumber;
    private String m_offendingSQL;

    public String getOffendingFileName() {
        return m_offendingFileName;
    }

    public int getLineNumber() {
        return m_lineNumber;
    }
    public String getOffendingSQL() {
        return m_offendingSQL;
    }

    public TableRowInsertionException(SQLException e,String offendingFileName,int lineNumber,String offendingSQL ) {
        super(e);
        m_offendingFileName = offendingFileName;
        m_lineNumber = lineNumber;
        m_offendingSQL = offendingSQL;
    }

    @Override
    public String toString() {
        // The cast relies on the only constructor, which always passes an SQLException as the
        // cause.
        SQLException cause = (SQLException)getCause();
        
        StringBuilder builder = new StringBuilder("Code: ");
        builder.append(cause.getErrorCode());
        builder.append("\nMessage: ").append(cause.getMessage());
        builder.append("\n File:  ").append(getOffendingFileName());
        builder.append("\n Line number:  ").append(getLineNumber());
        builder.append("\n SQL statement:  \n").append(getOffendingSQL());
        return builder.toString();
    }

    /**
     * Delegates to toString so that logs show code, message, file, line and SQL. toString uses the
     * cause's message, not this one, so the two do not recurse.
     */
    @Override
    public String getMessage() {
        return this.toString();
    }
    
}
