/*
 * Converts the init and invalid values of ISignals for the AR32-to-AR40 step. It first stages a
 * temp table that links each ISignal of a SystemSignal to its data type, props, invalid and init
 * value specification IDs and base type, then runs the inherited steps with this class's queries.
 * Order matters: the staging query joins the mapping table built by createTmpDataTypeMappingTable,
 * and the init and invalid value queries read that staging table. The invalid-value query also
 * joins CMN2_SwDataDefProps rows per ISignal and is run only after
 * createNetworkRepresentationProps.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom.ar32To40;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Custom Writer for InitValues/InvalidValues of Signals
 *  
 * Part of the Custom Writers for Normal Signals.
 * This class handles specifics for AR32 to AR40 conversion.
 */
public class SignalInvalidValueInitValueWriter extends lorlara.tresos.tdbupgradev1v2.commands.custom.SignalInvalidValueInitValueWriter  {

	/**
	 * Takes the first non-null of value_Float, value_Integer and value_Boolean. A row with a null
	 * float and integer 5 gives 5. The trailing comma lets the fragment be spliced into the middle
	 * of a select list.
	 */
	private static final String MERGE_NUMERICAL_VALS = 
			"	case when value_Float is not null " +
			"then value_Float " +
			"when value_Integer is not null " +
			"then value_Integer " +
			"else value_Boolean " +
			"end,"; 

	/**
	 * Outer joins keep signals lacking a data type or values, with the missing IDs left null.
	 * Invalid values exclude array, record and constant-reference specifications, whereas init
	 * values exclude only array and record ones, so constant-reference init values stay.
	 */
	private static final String QUERY_TMP_INIT_INVALID_VAL_TABLE =
			"	create temp table [temp:SignalNetworkRepresentationProps] as " +
			"	select " +
			"	isig.ID as ISIGID, " +
			"	swddp.swCalibrationAccess, " +
			"	swddp.swImplPolicy, " +
			"	dt.ID as DTID, " +
			"	dtswddp.SwDataDefProps_CompuMethod_ID as DTCOMPUMETHOD_ID, " +
			"	valSpecInvalid.ID as INVALIDVALID, " +
			"	valSpecInit.ID as INITVALID, " +
			"	dtmap.ID_BaseType as BASETYPEID " +
			"from " +
			"	SYS_AbstractSignal syssig, " +
			"	SYS_ISignal isig " +
			"left outer join SWC_DataType dt on " +
			"syssig.SystemSignal_DataType_ID = dt.ID " +
			"left outer join CMN_SwDataDefProps swddp on " +
			"swddp.SwDataDefProps_PrimitiveType_ID = dt.ID " +
			"left outer join SWC_ValueSpecification valSpecInvalid on " +
			"valSpecInvalid.PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID = swddp.ID and " +
			"valSpecInvalid.ValueSpecification_Type not in ('ArraySpecification', 'RecordSpecification', 'ConstantReference') " +
			"left outer join SWC_ValueSpecification valSpecInit on " +
			"valSpecInit.ID = syssig.SystemSignal_InitValue_ID and " +
			"valSpecInit.ValueSpecification_Type not in ('ArraySpecification', 'RecordSpecification') " +
			"left outer join [tmp:ImplDataTypeToBaseTypeMap] dtmap on " +
			"dtmap.ID_ImplDataType = dt.ID " +
			"left outer join CMN_SwDataDefProps dtswddp on " +
			"dtswddp.SwDataDefProps_PrimitiveType_ID = dt.ID " +
			"where " +
			"	syssig.AbstractSignal_Type = 'SystemSignal' and " +
			"	isig.ISignal_SystemSignal_ID = syssig.ID;";

	/**
	 * Each type maps as StringLiteral to TextValueSpecification, ConstantReference to
	 * ConstantReference and anything else to NumericalValueSpecification. The name gets an
	 * '_invalidVal' suffix. The equality with p.INVALIDVALID drops signals whose invalid value ID
	 * is null.
	 */
	private static final String QUERY_RETRIEVE_NON_STRING_INVALID_VALUES =
			"select " +
            "(case valspec.ValueSpecification_Type " +
			"	when 'StringLiteral' " +
			"	then 'TextValueSpecification' " +
			"	when 'ConstantReference' " +
			"   then 'ConstantReference' " +
			"	else 'NumericalValueSpecification' " +
			"end), " +
			"	valSpec.category, " +
			"	isig.shortName || '_invalidVal', " +
			MERGE_NUMERICAL_VALS +
			"	valSpec.value_String, " +
			"	ar40dp.ID, " +
			"	valSpec.ValueSpecification_Type " +
			" from " +
			"	CMN2_SwDataDefProps ar40dp, " +
			"	SYS_ISignal isig, " +
			"	[temp:SignalNetworkRepresentationProps] p, " +
			"	SWC_ValueSpecification valSpec " +
			" where " +
			"	valSpec.ID = p.INVALIDVALID and " +
			"	isig.ID = p.ISIGID and " +
			"	ar40dp.SwDataDefProps_ISignal_ID = p.ISIGID; ";

	/**
	 * This uses the same type mapping with an '_initVal' suffix. The select list returns the
	 * ISignal ID instead of a props ID and adds the referenced constant's ID as a last column.
	 * Signals with no init value are dropped by the equality on p.INITVALID.
	 */
	private static final String QUERY_RETRIEVE_NON_STRING_INIT_VALUES =
			"select " +
			"(case valspec.ValueSpecification_Type " +
			"	when 'StringLiteral' " +
			"	then 'TextValueSpecification' " +
            "   when 'ConstantReference' " +
            "   then 'ConstantReference' " +
			"else 'NumericalValueSpecification' " +
			"end), " +
			"	valSpec.category, " +
			"	isig.shortName || '_initVal', " +
			MERGE_NUMERICAL_VALS +
			"	valSpec.value_String, " +
			"	isig.ID, " +
			"	valSpec.ValueSpecification_Type, " +
			"   valSpec.ConstantReference_Constant_ID " +
			"from " +
			"	SYS_AbstractSignal syss, " +
			"	SWC_ValueSpecification valSpec, " +
			"	SYS_ISignal isig, " +
			"	[temp:SignalNetworkRepresentationProps] p " +
			"where " +
			"	isig.ISignal_SystemSignal_ID = syss.ID and " +
			"	p.ISIGID = isig.ID and " +
			"	p.INITVALID = valSpec.ID and " +
			"	syss.AbstractSignal_Type = 'SystemSignal'; ";

	public SignalInvalidValueInitValueWriter(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}
	
	@Override
	public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
		
		createTmpDataTypeMappingTable(conn);
		createTmpInitInvalidValTable(conn);
		createNonStringInitValues(conn);
		createNetworkRepresentationProps(conn);
		createNonStringInvalidValues(conn);
		
		return APIOperationStatus.getOkStatus();
	}

	private void createTmpInitInvalidValTable(Connection conn) throws SQLException {

		Statement stmnt = getStatement(conn);

		stmnt.execute(QUERY_TMP_INIT_INVALID_VAL_TABLE);		
	}

	/**
	 * Hands this class's init-value query to the inherited overload, which does the reading and
	 * writing.
	 */
	private void createNonStringInitValues(Connection conn) throws SQLException {

		createNonStringInitValues(conn, QUERY_RETRIEVE_NON_STRING_INIT_VALUES);
	}

	private void createNonStringInvalidValues(Connection conn) throws SQLException {

		createNonStringInvalidValues(conn, QUERY_RETRIEVE_NON_STRING_INVALID_VALUES);
	}
}
