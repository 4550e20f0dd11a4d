package lorlara.tresos.tdbupgradev1v2.commands;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper class to convert the values of a table column from type string to type double.
 * Values that cannot be converted are set to null.
 */
public class StringToDoubleConverter extends AbstractSQLOperation {

    private final String m_Query;
    private final String m_updateQuery;
    
    /**
     * Both statements are built once here, with destTable and destField inserted into the SQL text
     * as given. The update matches rows by an ID column.
     */
    public StringToDoubleConverter(String fileName, int lineNumber,String destTable, String destField) {
        super(fileName,lineNumber);
        
        StringBuffer buf = new StringBuffer();
        buf.append("Select ID, "); //$NON-NLS-1$
        buf.append(destField);
        buf.append(" from ");      //$NON-NLS-1$
        buf.append(destTable);
        buf.append(";");           //$NON-NLS-1$
        m_Query = buf.toString();

        buf = new StringBuffer();
        buf.append("Update ");     //$NON-NLS-1$
        buf.append(destTable);
        buf.append(" set ");       //$NON-NLS-1$
        buf.append(destField);
        buf.append(" = ? where ID = ?;"); //$NON-NLS-1$
        m_updateQuery = buf.toString();
    }

    @Override
    public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
        Statement stmnt = getStatement(conn);
        PreparedStatement pstmnt = getPreparedStatement(conn,m_updateQuery); 

        // Reads every row of the table and writes each one back by ID, so the column is rewritten
        // in place.
        stmnt.execute(m_Query);
        ResultSet rs = stmnt.getResultSet();
        while(rs.next()) {
            long id = rs.getLong(1);
            Double conv = convertStringToDouble( rs.getString(2) );
            if (conv == null) {
                // A NULL value, or a value that cannot be converted, is written as SQL NULL.
                pstmnt.setObject(1, null);
            } else {
                pstmnt.setDouble(1, conv);
            }
            pstmnt.setLong(2, id);
            pstmnt.execute();
        }
        return APIOperationStatus.getOkStatus();
    }

    /**
     * Returns null for null input, or for text that parses neither as an integer in the detected
     * base nor as a decimal. Example: " -0x1F " is trimmed, gets sign -1 and base 16, and "1F"
     * parses to -31.0.
     */
    private Double convertStringToDouble(String val) {
        Double ret = null;
        if (val == null) {
            return null;
        }
        
        // trim string
        String prefix;
        val = val.trim();
        
        // sign
        int base       = 10;
        double sign    = 1.0;
        // The length > 1 check keeps a lone "-" unchanged, so it fails both parses and yields
        // null.
        if ( val.length() > 1 && val.substring(0, 1).equals("-")) { //$NON-NLS-1$
            sign = -1.0;
            val = val.substring(1, val.length());
        }
        
        // number base prefix
        if ( val.length() > 2) {
            prefix = val.substring(0, 2);

            if (("0x".equals(prefix) || "0X".equals(prefix))) { //$NON-NLS-1$ //$NON-NLS-2$
                base = 16;
                val = val.substring(2, val.length());
            } else if (("0b".equals(prefix) || "0B".equals(prefix))) { //$NON-NLS-1$ //$NON-NLS-2$
                    base = 2;
                    val = val.substring(2, val.length());
            } else if (prefix.startsWith("0")) { //$NON-NLS-1$
                    base = 8;
            }                   
        }

        // convert it
        try {
            ret = new Double(sign * Long.parseLong(val, base));
        } catch (NumberFormatException e) {
            // Fallback for decimals and exponents, e.g. "-2.5" gives sign -1 and then 2.5, so
            // -2.5.
            try {
                ret = new Double(sign * Double.parseDouble(val));
            } catch (NumberFormatException ex2) {
                // nothing to do here
            }
        }
        
        return ret;
    }

    @Override
    public String getMostRecentQuery() {
        return this.m_Query;
    }
}
