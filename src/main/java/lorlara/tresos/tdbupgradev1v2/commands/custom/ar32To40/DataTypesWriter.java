/*
 * Adapts the shared data-type writer to the AR32-to-AR40 step by overriding three hooks: reading
 * source data types together with their limits and integer invalid value, supplying the insertion
 * statement for platform types, and an empty per-type operation. getAR30Datatypes returns a map
 * from data type ID to Datatype in the order the query delivers rows.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom.ar32To40;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/** Custom Writer for Datatypes. 
 * 
 * Part of the Custom Writers for DataTypes and ImplementationDataTypes.
 * This class handles specifics for AR32 to AR40 conversion.
 */
public class DataTypesWriter extends lorlara.tresos.tdbupgradev1v2.commands.custom.DataTypesWriter {

    /**
     * Five placeholders are bound by the caller: ID, category, uuid, shortName and package ID. The
     * type is fixed to ImplementationDataType and typeEmitter to 'BSW'.
     */
    private static final String PLATFORM_TYPES_INSERTION_STATEMENT_32 =
        "insert into SWC2_AutosarDatatype   " +
        "(ID, " +
        "AutosarDataType_Type, " +
        "category, " +
        "uuid, " +
        "shortName, " +
        "ARPackage_AutosarDataType_ID, " +
        "typeEmitter " +
        ") values  " +
        "(?,  " +
        "'ImplementationDataType', " +
        "?, " +          
        "?, " +          
        "?, " +     
        "?, " +   
        "'BSW'" +          
        ")";
    
	public DataTypesWriter(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}

	@Override
	protected Map<Long, Datatype> getAR30Datatypes(Connection conn) throws SQLException {

		Map<Long, Datatype> ret =
			new LinkedHashMap<Long, Datatype>();

		Statement stmnt = getStatement(conn); 

		// The left joins keep every data type even when it has no limits, props or invalid value,
		// leaving those columns null. The encoding column takes encoding_Enum when it is set and
		// encoding_String otherwise. Only IntegerLiteral invalid values are joined.
		String queryDTypePlusLimits = 
			"select d.ID, " +  
			"d.Datatype_Type, " + 
			"d.shortName, " +
			"d.uuid, " +
			"d.ARPackage_Datatype_ID, " +
			"d.numberOfBits, " +  
			"case when encoding_Enum is not null then encoding_Enum else encoding_String end, " +
			"ll.value, " +  
			"ll.intervalType, " +  
			"ul.value, " +  
			"ul.intervalType, " +  
			"d.maxNumberOfChars, " +
			"valSpec.value_Integer " + 
			"from SWC_Datatype d " +
			"left join SWC_ARLimit ll on ll.ARLimit_RangeOfLowerLimit_ID = d.ID " +  
			"left join SWC_ARLimit ul on ul.ARLimit_RangeOfUpperLimit_ID = d.ID " +  
			"left join CMN_SwDataDefProps swddp on swddp.SwDataDefProps_PrimitiveType_ID = d.ID " +
			//integer invalid value of the datatype, if any
			"left join SWC_ValueSpecification valSpec on " +
			"valSpec.PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID = swddp.ID and " +
			"valSpec.ValueSpecification_Type = 'IntegerLiteral'"; 
		                                                                       

		ResultSet rs = stmnt.executeQuery(queryDTypePlusLimits);

		while (rs.next()) {

			// -1 marks a data type whose maxNumberOfChars column is null.
			long maxNumberOfChars = -1;
			
			Long tmp = safeGetLong(rs, 12);
			
			if (tmp != null) {
				maxNumberOfChars = tmp;				
			}
			
			// Columns 8/9 and 10/11 pair each limit's value with its interval type for the lower
			// and upper limit, and column 13 carries the integer invalid value, which may be null.
			Datatype dt = 
				new Datatype(
					rs.getLong(1), 
					rs.getString(2), 
					rs.getString(3), 
					rs.getString(4),
					rs.getLong(5), 
					rs.getLong(6), 
					rs.getString(7),
					getLimit(rs.getObject(8), rs.getObject(9)), 
					getLimit(rs.getObject(10), rs.getObject(11)), 
					maxNumberOfChars,
					null,
					safeGetLong(rs,13));
			
			// If the joins return several rows for one data type ID, each later row replaces the
			// earlier entry under the same key.
			ret.put(new Long(dt.ID), dt);
		} 		

		return ret;
	}

	@Override
	protected String getPlatformTypesInsertionStatement() {
		return PLATFORM_TYPES_INSERTION_STATEMENT_32;
	}

	/**
	 * Intentionally empty: this transition needs no extra work per data type.
	 */
	@Override
	protected void invokeCustomDataTypeOperation(Connection conn,
			long dataTypeId, DefaultBaseDataType dbdt) {

		// does nothing for this transition
		
	}	
}
