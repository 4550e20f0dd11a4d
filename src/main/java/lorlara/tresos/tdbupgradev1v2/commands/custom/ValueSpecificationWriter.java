/*
 * Copies every row of SWC_ValueSpecification into CMN2_ValueSpecification, translating each source
 * type name into a target type through a static lookup and rewriting the value when the target is
 * numerical. doExecuteSQL runs the copy and then reports an OK status, so any SQLException from a
 * query or insert propagates out instead of producing a failed status. For each row the type is
 * mapped first, because parseValue chooses its processing from the mapped type and, for
 * OpaqueLiteral, from the source type. ID and reference columns are read and written through the
 * inherited safeGetLong and safeSetLong helpers.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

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
 * Custom Writer for ValueSpecifications.
 */
public class ValueSpecificationWriter extends AbstractSQLOperation {

	//AR40 ValueSpecification types:
	private static final String NUMERICAL_VAL_SPEC = "NumericalValueSpecification";
	private static final String ARRAY_VAL_SPEC = "ArrayValueSpecification";
	private static final String RECORD_VAL_SPEC = "RecordValueSpecification";
	private static final String CONSTANT_VAL_SPEC = "ConstantReference";
	private static final String TEXT_VAL_SPEC = "TextValueSpecification";

	//maps the AR30 ValueSpecification types to the AR40 ones,
	//unmapped types become TextValueSpecifications
	private static final Map<String, String> ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING;
	
	//OpaqueLiterals get a special value processing
	//for numerical value specifications
	private static final String OPAQUE_LITERAL = "OpaqueLiteral";
	
	static {
		// Five literal kinds collapse to NumericalValueSpecification. Any type name not put here,
		// including null, yields null from get, and getValueSpecification_Type then turns it into
		// TextValueSpecification.
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING = new LinkedHashMap<String, String>();
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("IntegerLiteral", NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("RealLiteral", NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("BooleanLiteral", NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put(OPAQUE_LITERAL, NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("CharLiteral", NUMERICAL_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("ArraySpecification", ARRAY_VAL_SPEC);
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("RecordSpecification", RECORD_VAL_SPEC);
		// ConstantReference keeps its name, because CONSTANT_VAL_SPEC holds the same string as the
		// key.
		ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.put("ConstantReference", CONSTANT_VAL_SPEC);
	}
	

	public ValueSpecificationWriter(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}

	@Override
	public APIOperationStatus doExecuteSQL(Connection conn)
			throws SQLException {
		
		transferValueSpecifications(conn);
		
		return APIOperationStatus.getOkStatus();
	}

	private void transferValueSpecifications(Connection conn) throws SQLException {

		// The numbered comments give the result-set index each column is read by below. The
		// insert's placeholders follow the same order, except that index 10 feeds both
		// placeholders 10 and 11.
		String queryGetValueSpecs = "select " +
				//1
				"ID, " +
				//2
				"ValueSpecification_Type, " +
				//3
				"category, " +
				//4
				"shortName, " +
				//5
				"ArraySpecification_Element_ID, " +
				//6
				"ValueSpecification_ConstantSpecification_ID, " +     
				//7
				"RecordSpecification_Element_ID, " +
				//8
				"ConstantReference_Constant_ID, " +
				//9
				"PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID, " +
				//10
				"value " +
				" from SWC_ValueSpecification;";
		
		// Source columns land under new names by position: shortName goes to shortLabel,
		// ArraySpecification_Element_ID to ValueSpecification_ArrayValueSpecification_ID,
		// RecordSpecification_Element_ID to ValueSpecification_RecordValueSpecification_ID, and
		// the invalid-value props ID to ValueSpecification_SwDataDefProps_ID.
		String queryInsertValueSpec =	"insert into CMN2_ValueSpecification    " +     
				"( " +
				"ID, " +
				"ValueSpecification_Type, " +
				"category, " +
				"shortLabel, " +
				"ValueSpecification_ArrayValueSpecification_ID, " +
				"ValueSpecification_ConstantSpecification_ID, " +      
				"ValueSpecification_RecordValueSpecification_ID, " +
				"ConstantReference_Constant_ID, " +
				"ValueSpecification_SwDataDefProps_ID, " +
				"value_Numerical, " +
				"value_VerbatimString" +
				") " +
				"VALUES " +
				" ( ?, " +  
				" ?, " +  
				" ?, " +
				" ?, " +  
				" ?, " +    
				" ?, " +
				" ?, " +
				" ?, " +
				" ?, " +
				" ?, " +
				" ? " +
				") ";
		
		Statement stmntGetValueSpecs = getStatement(conn);
		PreparedStatement pstmntInsertValueSpec = getPreparedStatement(conn, queryInsertValueSpec);
		
		ResultSet rs = stmntGetValueSpecs.executeQuery(queryGetValueSpecs);
		
		String srcValueSpecType = null;
		String tgtValueSpecType = null;
		String valString = null;
		
		// Each source row is inserted with its own execute call, reusing the one prepared
		// statement whose parameters are all overwritten on every pass.
		while (rs.next()) {
			
			srcValueSpecType = rs.getString(2);
			// For example, RealLiteral maps to NumericalValueSpecification, while a type absent
			// from the map, such as StringLiteral, becomes TextValueSpecification.
			tgtValueSpecType = getValueSpecification_Type(srcValueSpecType);
			
			// The mapped type must be known before this call, since it decides whether the raw
			// value is parsed or passed through unchanged.
			valString = parseValue(rs.getString(10), tgtValueSpecType, srcValueSpecType);			
			
			safeSetLong(pstmntInsertValueSpec, 1, safeGetLong(rs, 1));		
			
			pstmntInsertValueSpec.setString(2, tgtValueSpecType);
			pstmntInsertValueSpec.setString(3, rs.getString(3));
			pstmntInsertValueSpec.setString(4, rs.getString(4));
			
			safeSetLong(pstmntInsertValueSpec, 5, safeGetLong(rs, 5));
			safeSetLong(pstmntInsertValueSpec, 6, safeGetLong(rs, 6));
			safeSetLong(pstmntInsertValueSpec, 7, safeGetLong(rs, 7));
			safeSetLong(pstmntInsertValueSpec, 8, safeGetLong(rs, 8));
			safeSetLong(pstmntInsertValueSpec, 9, safeGetLong(rs, 9));
			
			// The same processed string goes into both the numerical and the verbatim-string value
			// columns.
			pstmntInsertValueSpec.setString(10, valString);
			pstmntInsertValueSpec.setString(11, valString);

			pstmntInsertValueSpec.execute();
		}		
	}
	
	private String parseValue(String value, String targetType, String sourceType) {
		
		String ret = null;
		
		// Non-numerical targets keep the raw string. Numerical ones use processOpaqueLiteral only
		// when the source type was OpaqueLiteral, and the generic CustomWriterHelper.parseValue
		// otherwise.
		if (NUMERICAL_VAL_SPEC.equals(targetType)) {
			
			ret = OPAQUE_LITERAL.equals(sourceType) ? CustomWriterHelper.processOpaqueLiteral(value) : 
				CustomWriterHelper.parseValue(value);

		} else {
			
			ret = value;			
		}		
		
		return ret;
	}
	
	private String getValueSpecification_Type(String type) {

		String asr40ValueSpecType =  ASR31_TO_ASR40_VALUE_SPECIFICATION_MAPPING.get(type);
		
		// Both a missing mapping and an empty mapped value fall back to TextValueSpecification, so
		// this method never returns null.
		if (asr40ValueSpecType == null || "".equals(asr40ValueSpecType)) {
			asr40ValueSpecType = TEXT_VAL_SPEC;
		}

		return asr40ValueSpecType;
	}
}
