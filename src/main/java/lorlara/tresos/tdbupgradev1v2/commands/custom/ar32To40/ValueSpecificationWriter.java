/*
 * Copies every row of SWC_ValueSpecification into CMN2_ValueSpecification, one insert per source
 * row, renaming the type and converting numeric values on the way. A single select merges the
 * float, integer, boolean and string value columns into one column. For each row the source type
 * is looked up in a static table, and any type missing from it becomes TextValueSpecification. The
 * merged value is converted by CustomWriterHelper only when the target type is
 * NumericalValueSpecification. All eleven insert parameters are set again for every row before it
 * is executed, so each row's values stand on their own.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom.ar32To40;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;
import lorlara.tresos.tdbupgradev1v2.commands.custom.helper.CustomWriterHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies all entries from SWC_ValueSpecification to CMN2_ValueSpecification
 * and maps the ValueSpecification type.
 * <p>
 * AUTOSAR 3.1                        AUTOSAR 4.0
 * PrimitiveSpecification         ->  NumericalValueSpecification
 * ArraySpecification              ->  ArrayValueSpecification
 * RecordSpecification             ->  RecordValueSpecification
 * 
 */
public class ValueSpecificationWriter extends AbstractSQLOperation {

	/**
	 * Target type names written into CMN2_ValueSpecification.ValueSpecification_Type.
	 */
	private static final String NUMERICAL_VAL_SPEC = "NumericalValueSpecification";
	private static final String ARRAY_VAL_SPEC = "ArrayValueSpecification";
	private static final String RECORD_VAL_SPEC = "RecordValueSpecification";
	/**
	 * ConstantReference keeps the same name in the target.
	 */
	private static final String CONSTANT_VAL_SPEC = "ConstantReference";
	private static final String TEXT_VAL_SPEC = "TextValueSpecification";

	/**
	 * SQL expression that yields the first non-null of float, integer, boolean and string; a row
	 * with value_Float null and value_Integer 5 gives 5. It becomes column 10 of the select.
	 */
	private static final String mergeNumericalVals =
		"case when value_Float is not null then value_Float " +
		"when value_Integer is not null then value_Integer " +
		"when value_Boolean is not null then value_Boolean " +
		"else value_String end";

	/**
	 * Mapping between ASR3.1 'ValueSpecification_Type' and ASR4.0
	 */
	private static final Map<String,String> ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING = new LinkedHashMap<String, String>();

	/**
	 * OpaqueLiteral is the one source type whose value goes through processOpaqueLiteral rather
	 * than parseValue.
	 */
	private static final String OPAQUE_LITERAL = "OpaqueLiteral";

	static{
		// Five literal kinds all collapse to the numerical type; lookups only use get, so
		// insertion order has no effect.
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("IntegerLiteral",NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("RealLiteral",NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("BooleanLiteral", NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put(OPAQUE_LITERAL, NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("CharLiteral", NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("ArraySpecification", ARRAY_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("RecordSpecification", RECORD_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("ConstantReference", CONSTANT_VAL_SPEC);
		//PortDefinedArgument (ASR4.0 enhancement - not handled)
	}

	public ValueSpecificationWriter(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}

	/**
	 * Any SQLException propagates to the caller instead of becoming a failed status.
	 */
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
		// An empty source table inserts nothing and still returns the OK status.
		transferValueSpecifications(conn);
		return APIOperationStatus.getOkStatus();
	}

	/**
	 * Transfer any ValueSpecification
	 * @param conn
	 * @throws SQLException
	 */
	private void transferValueSpecifications(Connection conn) throws SQLException{

		// Rows are read by column position, so the order here must match the getString and
		// safeGetLong indexes below: column 10 is the merged value and column 11 is value_String
		// again.
		String queryGetValueSpecs =
			"select ID, ValueSpecification_Type, category, shortName, ArraySpecification_Element_ID, " +
			"ValueSpecification_ConstantSpecification_ID,      RecordSpecification_Element_ID, " +
			"ConstantReference_Constant_ID, PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID, " +
			mergeNumericalVals + ", value_String from SWC_ValueSpecification;";

		// Column order matches parameter indexes 1 to 11; shortName goes into shortLabel and the
		// invalid-value SwDataDefProps ID goes into ValueSpecification_SwDataDefProps_ID.
		String queryInsertValueSpec =
			"insert into CMN2_ValueSpecification          ( " +
			"ID, ValueSpecification_Type, category, shortLabel, ValueSpecification_ArrayValueSpecification_ID, " +
			"ValueSpecification_ConstantSpecification_ID,            ValueSpecification_RecordValueSpecification_ID, " +
			"ConstantReference_Constant_ID, ValueSpecification_SwDataDefProps_ID, value_Numerical, value_VerbatimString) " +
			"VALUES   ( ?,  ?,                       ?,        ?,          ?,                                             " +
			"?,           ?,                                              ?,                             ?, " +
			"                                   ?,               ?)";

		//Statements
		Statement stmntGetValueSpecs = getStatement(conn);
		// One prepared statement is reused for every row and executed row by row, not in a batch.
		PreparedStatement pstmntInsertValueSpec = getPreparedStatement(conn, queryInsertValueSpec);

		//Get specs
		ResultSet rs = stmntGetValueSpecs.executeQuery(queryGetValueSpecs);
		while (rs.next()){
			//Get typename - default = TextValueSpecification
			String srcValueSpecType = rs.getString(2);
			// A null or unmapped source type yields TextValueSpecification.
			String tgtValueSpecType = getValueSpecification_Type(srcValueSpecType);

			//Parse value, if row value == NULL then valNumericalAsString must also be null
			//Call parse only in case that the target is numerical related
			String valNumericalAsString = parseValue(rs.getString(10), tgtValueSpecType,srcValueSpecType);

			// The raw string is copied unchanged into value_VerbatimString, even for numerical
			// rows.
			String valString = rs.getString(11);

			//set common attributes + Array + Record Specifications if not null
			safeSetLong(pstmntInsertValueSpec, 1, safeGetLong(rs,1));
			pstmntInsertValueSpec.setString(2, tgtValueSpecType);
			pstmntInsertValueSpec.setString(3, rs.getString(3));
			pstmntInsertValueSpec.setString(4, rs.getString(4));
			safeSetLong(pstmntInsertValueSpec, 5, safeGetLong(rs,5));
			safeSetLong(pstmntInsertValueSpec, 6, safeGetLong(rs,6));
			safeSetLong(pstmntInsertValueSpec, 7, safeGetLong(rs,7));
			safeSetLong(pstmntInsertValueSpec, 8, safeGetLong(rs,8));
			safeSetLong(pstmntInsertValueSpec, 9, safeGetLong(rs,9));
			// Can be null when conversion fails; for example "0x1F" on an IntegerLiteral row is
			// stored as "31", while "abc" is stored as null.
			pstmntInsertValueSpec.setString(10, valNumericalAsString);
			pstmntInsertValueSpec.setString(11, valString);
			pstmntInsertValueSpec.execute();
		}
	}

	/**
	 * @param value that should be parsed
	 * @param targetType
	 * @param sourceType
	 * @return parsed value or null if not possible
	 */
	private String parseValue(String value, String targetType, String sourceType) {
		String ret = null;
		// Non-numerical targets and null values pass through unchanged.
		if (value != null && NUMERICAL_VAL_SPEC.equals(targetType)) {
			// For an opaque value "12:00:ff" the parts are joined into "1200ff" and read as hex,
			// which gives "1179903".
			ret = OPAQUE_LITERAL.equals(sourceType) ? CustomWriterHelper.processOpaqueLiteral(value) : CustomWriterHelper.parseValue(value);
		} else {
			ret = value;
		}
		return ret;
	}

	/**
	 * Maps the ValueSpecification_Type
	 * @param type ASR31
	 * @return mapped type for ASR40
	 */
	private String getValueSpecification_Type(String type){
		// A null type is a valid map key lookup and returns null.
		String asr40ValueSpecType = ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.get(type);
		
		if (asr40ValueSpecType == null || "".equals(asr40ValueSpecType)){
			asr40ValueSpecType = TEXT_VAL_SPEC;
		}
		return asr40ValueSpecType;
	}
}
