/*
 * Migrates signal init values, invalid values and network representation properties from the older
 * signal tables into the CMN2 tables by running a fixed series of SQL statements on one
 * connection. doExecuteSQL first builds three temporary lookup tables: implementation type to base
 * type, the signals' string custom attributes, and combined rows per ISignal. Every later step
 * reads from the combined table. Init values are written directly against the ISignal. Invalid
 * values are written against the CMN2_SwDataDefProps rows inserted by the network representation
 * step, so that step must run before both invalid value steps. String attributes become array
 * value specifications with one numeric element per extracted value.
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
import java.util.List;

/**
 * This class is responsible for converting signal type, invalid value and init value.
 *
 */
public class SignalInvalidValueInitValueWriter extends AbstractSQLOperation {

    /**
     * Builds combined rows for each ISignal tied to a SystemSignal. Because every join here is an
     * outer join, data type, props, value specification and attribute columns stay null when
     * nothing matches. The invalid value link excludes array, record and constant reference
     * specifications, and the init value link excludes array and record ones. For those cases the
     * ID stays null, so the string attribute paths can apply instead. It reads both [tmp:...]
     * tables, so they must already exist.
     */
    private static final String QUERY_TMP_INIT_INVALID_VAL_TABLE = 
            "    create temp table [temp:SignalNetworkRepresentationProps] as " +         
            "    select " + 
            "    isig.ID as ISIGID, " + 
            "    swddp.swCalibrationAccess, " + 
            "    swddp.swImplPolicy, " + 
            "    dt.ID as DTID, " + 
            "    dtswddp.SwDataDefProps_CompuMethod_ID as DTCOMPUMETHOD_ID, " + 
            "    valSpecInvalid.ID as INVALIDVALID, " + 
            "    valSpecInit.ID as INITVALID, " +
            "    attrInvalidValString.value as STRINVALIDVALASNUM, " +
            "    attrInitValString.value as STRINITVALASNUM, " + 
            "    dtmap.ID_BaseType as BASETYPEID " +
            "from " + 
            "    SYS_AbstractSignal syssig, " + 
            "    SYS_ISignal isig " + 
            "left outer join SWC_DataType dt on syssig.SystemSignal_DataType_ID = dt.ID " + 
            "left outer join CMN_SwDataDefProps swddp on swddp.SwDataDefProps_PrimitiveType_ID = dt.ID " + 
            "left outer join SWC_ValueSpecification valSpecInvalid on " + 
            "    valSpecInvalid.PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID = swddp.ID and " + 
            "    valSpecInvalid.ValueSpecification_Type not in ('ArraySpecification', 'RecordSpecification', 'ConstantReference') " +
            "left outer join SWC_ValueSpecification valSpecInit on " + 
            "    valSpecInit.ID = syssig.SystemSignal_InitValue_ID and " + 
            "    valSpecInit.ValueSpecification_Type not in ('ArraySpecification', 'RecordSpecification') " + 
            "left outer join [tmp:InitInvalidValAttrs] attrInvalidValString on " + 
            "    attrInvalidValString.name = 'InvalidValueString' and " + 
            "    attrInvalidValString.class_ID = syssig.ID " + 
            "left outer join [tmp:InitInvalidValAttrs] attrInitValString on " + 
            "    attrInitValString.name = 'InitialValueString' and " + 
            "    attrInitValString.class_ID = syssig.ID " + 
            "left outer join [tmp:ImplDataTypeToBaseTypeMap] dtmap on " + 
            "dtmap.ID_ImplDataType = dt.ID " + 
            "left outer join CMN_SwDataDefProps dtswddp on " + 
            "dtswddp.SwDataDefProps_PrimitiveType_ID = dt.ID " +
            "where " + 
            "    syssig.AbstractSignal_Type = 'SystemSignal' and " + 
            "    isig.ISignal_SystemSignal_ID = syssig.ID;"; 

    /**
     * Maps implementation data type IDs to base type IDs. The table has no key, so duplicates are
     * kept out only by the NOT IN guard of the type reference insert.
     */
    private static final String QUERY_TMP_MAP_TABLE_CREATE = 
            "create temp table [tmp:ImplDataTypeToBaseTypeMap] ( " + 
            "ID_ImplDataType integer, " + 
            "ID_BaseType integer " + 
            ");";
    
    /**
     * Copies only the two string attributes of SystemSignal objects, so the combined table can
     * join them by class_ID against the signal's ID.
     */
    private static final String QUERY_INIT_INVALID_VALATTRS = 
            "create temp table [tmp:InitInvalidValAttrs] as " + 
            "select class, class_ID, name, value from " + 
            "    System.MAN_CustomAttributes where name in ('InvalidValueString', 'InitialValueString') and class = 'SystemSignal';";
    
    /**
     * Seeds the map with VALUE implementation types, whose props point straight at a base type.
     */
    private static final String QUERY_TMP_MAP_TABLE_VALUE_TYPES = 
            "insert into [tmp:ImplDataTypeToBaseTypeMap] select " + 
            " dt.ID as ID_ImplDataType, " + 
            " baseType.ID as ID_BaseType " + 
            "from " + 
            " SWC2_AutosarDataType dt, " + 
            " CMN2_SwDataDefProps swddp, " + 
            " CMN2_SwBaseType baseType " + 
            "where " + 
            " dt.AutosarDataType_Type = 'ImplementationDataType' and " + 
            " dt.category = 'VALUE' and " + 
            " swddp.SwDataDefProps_AutosarDataType_ID = dt.ID and " + 
            " swddp.SwDataDefProps_BaseType_ID = baseType.ID; ";

    /**
     * Adds TYPE_REFERENCE implementation types whose referenced type is already in the map, taking
     * over that type's base type. The NOT IN clause skips types already mapped, so running it
     * again adds only new rows.
     */
    private static final String QUERY_TMP_MAP_TABLE_TYPE_REFERENCES = 
            "insert into [tmp:ImplDataTypeToBaseTypeMap] select " + 
            " dt.ID as ID_ImplDataType, " + 
            " map.ID_BaseType as ID_BaseType " + 
            "from " + 
            " SWC2_AutosarDataType dt, " + 
            " CMN2_SwDataDefProps swddp, " + 
            " [tmp:ImplDataTypeToBaseTypeMap] map " + 
            "where " + 
            " dt.AutosarDataType_Type = 'ImplementationDataType' and " + 
            " dt.category = 'TYPE_REFERENCE' and " + 
            " swddp.SwDataDefProps_AutosarDataType_ID = dt.ID and " + 
            " swddp.SwDataDefProps_ImplementationDataType_ID = map.ID_ImplDataType and " + 
            " dt.ID not in (select ID_ImplDataType from [tmp:ImplDataTypeToBaseTypeMap]); ";
    
    /**
     * Creates one CMN2_SwDataDefProps row per combined row, linked to its ISignal. The invalid
     * value queries find these rows again through SwDataDefProps_ISignal_ID.
     */
    private static final String QUERY_ADD_NW_REP_PROPS = 
            "insert into CMN2_SwDataDefProps ( " + 
            "swCalibrationAccess, swImplPolicy, SwDataDefProps_ISignal_ID, SwDataDefProps_ImplementationDataType_ID, " + 
            "SwDataDefProps_CompuMethod_ID, SwDataDefProps_BaseType_ID " + 
            ") " + 
            "select " + 
            "    p.swCalibrationAccess, " + 
            "    p.swImplPolicy, " + 
            "    p.ISIGID, " + 
            "    p.DTID, " + 
            "    p.DTCOMPUMETHOD_ID, " + 
            "    p.BASETYPEID " + 
            "    from [temp:SignalNetworkRepresentationProps] p;";
    
    /**
     * Maps the source value specification type to the target type. For example, StringLiteral
     * becomes TextValueSpecification, ConstantReference is kept, and any other type such as
     * OpaqueLiteral becomes NumericalValueSpecification. Used as the first column of both
     * non-string retrieval queries.
     */
    protected static final String VAL_SPEC_TYPE_MAPPING = "(case valspec.ValueSpecification_Type "
                    + "when 'StringLiteral' then 'TextValueSpecification' "
                    + "when 'ConstantReference' then 'ConstantReference' "
                    + "else 'NumericalValueSpecification' end)";

    /**
     * Returns columns in the order read by createNonStringInvalidValues: target type, category, a
     * label such as 'Sig1_invalidVal', the value twice (numeric and verbatim), the props ID and
     * the raw source type. Because the joins are inner joins, combined rows without an invalid
     * value specification or without a props row are dropped.
     */
    private static final String QUERY_RETRIEVE_NON_STRING_INVALID_VALUES = 
            "select " + VAL_SPEC_TYPE_MAPPING + ", " + 
            "     valSpec.category, " + 
            "     isig.shortName || '_invalidVal', " + 
            "     valSpec.value, " + 
            "     valSpec.value, " + 
            "     ar40dp.ID, " + 
            "     valSpec.ValueSpecification_Type " +
            " from " + 
            "     CMN2_SwDataDefProps ar40dp, " + 
            "     SYS_ISignal isig, " + 
            "     [temp:SignalNetworkRepresentationProps] p, " + 
            "     SWC_ValueSpecification valSpec " + 
            " where " + 
            "     valSpec.ID = p.INVALIDVALID and " + 
            "     isig.ID = p.ISIGID and " + 
            "     ar40dp.SwDataDefProps_ISignal_ID = p.ISIGID; ";

    /**
     * Parameters 1 to 6 line up with the first six columns of the invalid value retrieval query.
     */
    private static final String QUERY_INSERT_NON_STRING_INVALID_VALUES = 
        "insert into CMN2_ValueSpecification ( " + 
        "     ValueSpecification_Type, " + 
        "     category, " + 
        "     shortLabel, " + 
        "     value_Numerical, " + 
        "     value_VerbatimString, " +
        "     ValueSpecification_SwDataDefProps_ID " +
        ") values ( ?, ?, ?, ?, ?, ? );"; 

    /**
     * Picks combined rows with no usable invalid value specification but with an
     * InvalidValueString attribute. Since the non-string query needs INVALIDVALID to be set and
     * this one needs it to be null, the two invalid value paths read disjoint rows.
     */
    private static final String QUERY_RETRIEVE_STRING_INVALID_VALUES = 
            "select " + 
            "    isig.shortName || '_invalidVal', " + 
            "    p.STRINVALIDVALASNUM, " + 
            "    ar40dp.ID " + 
            "from " + 
            "    CMN2_SwDataDefProps ar40dp, " + 
            "    SYS_ISignal isig, " + 
            "    [temp:SignalNetworkRepresentationProps] p " + 
            "where " + 
            "    isig.ID = p.ISIGID and " + 
            "    p.INVALIDVALID is null and " + 
            "    p.STRINVALIDVALASNUM is not null and " + 
            "    ar40dp.SwDataDefProps_ISignal_ID = p.ISIGID;";
    
    /**
     * Parent row for a string invalid value; its generated key becomes the parent ID of each array
     * element.
     */
    private static final String QUERY_ADD_ARRAY_VALSPEC_INVALID_VAL = 
            "insert into CMN2_ValueSpecification ( " + 
            "     ValueSpecification_Type, " + 
            "     shortLabel, " + 
            "     ValueSpecification_SwDataDefProps_ID)" +
            "  values ( " + 
            "     'ArrayValueSpecification', " + 
            "     ?, " + 
            "     ?); ";
    
    /**
     * One element of an array value; the parameters are the label, the numeric value and the
     * parent array's ID.
     */
    private static final String QUERY_ADD_ARRAY_ELEMENT = 
            "insert into CMN2_ValueSpecification ( " + 
            "     ValueSpecification_Type, " + 
            "     shortLabel, " + 
            "     value_Numerical, " + 
            "     ValueSpecification_ArrayValueSpecification_ID" +
            ") values ( " + 
            "     'NumericalValueSpecification', " + 
            "     ?, " + 
            "     ?, " +
            "     ? " + 
            "     );";
    
    /**
     * Same layout as the invalid value query except that column 6 is the ISignal ID and column 8
     * carries the constant reference target. Init values therefore hang off the signal itself
     * rather than off a props row.
     */
    private static final String QUERY_RETRIEVE_NON_STRING_INIT_VALUES = 
            "select " + VAL_SPEC_TYPE_MAPPING + ", " + 
            "    valSpec.category, " + 
            "    isig.shortName || '_initVal', " + 
            "    valSpec.value, " + 
            "    valSpec.value, " + 
            "    isig.ID, " + 
            "    valSpec.ValueSpecification_Type, " + 
            "    valSpec.ConstantReference_Constant_ID " + 
            "from " + 
            "    SYS_AbstractSignal syss, " + 
            "    SWC_ValueSpecification valSpec, " + 
            "    SYS_ISignal isig, " + 
            "    [temp:SignalNetworkRepresentationProps] p " + 
            "where " + 
            "    isig.ISignal_SystemSignal_ID = syss.ID and " + 
            "    p.ISIGID = isig.ID and " + 
            "    p.INITVALID = valSpec.ID and " + 
            "    syss.AbstractSignal_Type = 'SystemSignal'; ";

    /**
     * Parameters 1 to 7 line up with the columns of QUERY_RETRIEVE_NON_STRING_INIT_VALUES.
     */
    private static final String QUERY_INSERT_NON_STRING_INIT_VALUES = 
            "insert into CMN2_ValueSpecification ( " + 
            "     ValueSpecification_Type, " + 
            "     category, " + 
            "     shortLabel, " + 
            "     value_Numerical, " + 
            "     value_VerbatimString, " +
            "     ValueSpecification_ISignal_ID, " + 
            "     ConstantReference_Constant_ID " +
            ") values ( ?, ?, ?, ?, ?, ?, ?);";
    
    /**
     * Init value counterpart of the string invalid value query: it selects only rows with no
     * usable init value specification and with an InitialValueString attribute, disjoint from the
     * non-string init rows.
     */
    private static final String QUERY_RETRIEVE_STRING_INIT_VALUES = 
            "select " + 
            "    isig.shortName || '_initVal', " + 
            "    p.STRINITVALASNUM, " + 
            "    isig.ID " + 
            "from " + 
            "    [temp:SignalNetworkRepresentationProps] p, " + 
            "    SYS_ISignal isig " + 
            "where " + 
            "    isig.ID = p.ISIGID and " + 
            "    p.INITVALID is null and " + 
            "    p.STRINITVALASNUM is not null;";
    
    /**
     * Parent row for a string init value, linked to the ISignal instead of a props row.
     */
    private static final String QUERY_ADD_ARRAY_VALSPEC_INIT_VAL = 
            "insert into CMN2_ValueSpecification ( " + 
            "     ValueSpecification_Type, " + 
            "     shortLabel, " + 
            "     ValueSpecification_ISignal_ID)" +            
            "  values ( " + 
            "     'ArrayValueSpecification', " + 
            "     ?, " + 
            "    ?); ";

    /**
     * Constructor.
     *
     * @param fileName source file
     * @param lineNumber line number in the source file
     */
    public SignalInvalidValueInitValueWriter(String fileName, int lineNumber) {
        super(fileName, lineNumber);
    }

    /**
     * @see lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation#doExecuteSQL(java.sql.Connection)
     */
    @Override
    public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {

        // Build data for lookup    
        createTmpDataTypeMappingTable(conn);
        // Must run after the mapping table is built and before createTmpInitInvalidValTable, which
        // joins both of these tables.
        createTmpInitInvalidValAttrTable(conn);
        createTmpInitInvalidValTable(conn);
                
        // Signal init value. (Non-string init values)
        createNonStringInitValues(conn);
        
        // Signal init value. (String (array) init values)
        createStringInitValues(conn);
        
        // Network representation props
        createNetworkRepresentationProps(conn);        

        // Signal invalid value (non-string)
        createNonStringInvalidValues(conn);
        
        // Signal invalid value (string, byte array) 
        createStringInvalidValues(conn);

        // Any SQLException from a step propagates, so OK is returned only after every step has
        // run.
        return APIOperationStatus.getOkStatus();
    }

    private void createTmpInitInvalidValAttrTable(Connection conn) throws SQLException {
        Statement stmnt = getStatement(conn);
        stmnt.execute(QUERY_INIT_INVALID_VALATTRS);        
    }

    /**
     * SystemDesc 1.0.x. stores info about signal invalid value and init value. Data moved to 2.0
     * The method gets info about invalid value and init value from SystemDesc 1.0.
     */
    private void createTmpInitInvalidValTable(Connection conn) throws SQLException {
        Statement stmnt = getStatement(conn);
        stmnt.execute(QUERY_TMP_INIT_INVALID_VAL_TABLE);
    }
    
    /**
     * Creates table for mapping implementation data types to base types
     */
    protected void createTmpDataTypeMappingTable(Connection conn) throws SQLException {
        Statement stmnt = getStatement(conn);
        stmnt.execute(QUERY_TMP_MAP_TABLE_CREATE);
        // VALUE types go in first, since type references can only resolve to types already in the
        // map.
        stmnt.execute(QUERY_TMP_MAP_TABLE_VALUE_TYPES);
        stmnt.execute(QUERY_TMP_MAP_TABLE_TYPE_REFERENCES);
        // Running the insert a second time lets references to types added by the first run be
        // mapped as well. The NOT IN guard keeps types mapped in the first run from being added
        // twice.
        stmnt.execute(QUERY_TMP_MAP_TABLE_TYPE_REFERENCES);
    }
    
    /**
     * Export init values, which are not string
     */
    protected void createNonStringInitValues(Connection conn, String queryRetrieveInitVals) throws SQLException {
        
        // Retrieve values
        Statement stmntQuery = getStatement(conn);
        // The caller's query must return the eight columns read below, in this order.
        ResultSet rs = stmntQuery.executeQuery(queryRetrieveInitVals);

        // Insert values
        PreparedStatement pstmntInsert = getPreparedStatement(conn, QUERY_INSERT_NON_STRING_INIT_VALUES);

        // Each result row becomes exactly one insert; an empty result inserts nothing.
        while (rs.next()) {
            String valSpecType = rs.getString(1);
            String category = rs.getString(2);
            String shortName = rs.getString(3);
            
            String numValAsString = rs.getString(4); // numeric value as string (for export)
            String strVal = rs.getString(5);         // string value as string
            
            // Both IDs are read with safeGetLong and written back with safeSetLong, so each column
            // keeps the same handling on read and write.
            Long sigID = safeGetLong(rs, 6);
            
            String strValTypeSrc = rs.getString(7);
            Long constRefID = safeGetLong(rs, 8);
                        
            pstmntInsert.setString(1, valSpecType);
            pstmntInsert.setString(2, category);
            pstmntInsert.setString(3, shortName);
            
            // For OpaqueLiteral sources the numeric column is computed from the verbatim string;
            // otherwise the raw value is stored unchanged. Either way the verbatim column keeps
            // the original string.
            String targetVal = getTargetNumValAsString(numValAsString, strVal, "OpaqueLiteral".equals(strValTypeSrc));
            pstmntInsert.setString(4, targetVal); 
            pstmntInsert.setString(5, strVal); 
            
            safeSetLong(pstmntInsert, 6, sigID);
            safeSetLong(pstmntInsert, 7, constRefID); 
            
            pstmntInsert.execute();
        }
    }


    /**
     * Delegates to the protected overload, which takes the retrieval query as a parameter so
     * another query with the same eight columns can be supplied.
     */
    private void createNonStringInitValues(Connection conn) throws SQLException {
        
        // Retrieve info for converting
        createNonStringInitValues(conn, QUERY_RETRIEVE_NON_STRING_INIT_VALUES);
        
    }

    /**
     * Creates "network representation props" info
     */
    protected void createNetworkRepresentationProps(Connection conn) throws SQLException {
        // Must run after createTmpInitInvalidValTable and before both invalid value steps, whose
        // queries inner-join on the rows inserted here.
        Statement stmnt = getStatement(conn);
        stmnt.execute(QUERY_ADD_NW_REP_PROPS);
    }

    /**
     * Export invalid values, which are not string
     */
    protected void createNonStringInvalidValues(Connection conn, String queryRetrieveInvalidVals) throws SQLException {
        
        // Retrieve values
        Statement stmntQuery = getStatement(conn);
        // The caller's query must return the seven columns read below, in this order.
        ResultSet rs = stmntQuery.executeQuery(queryRetrieveInvalidVals);

        // Insert values
        PreparedStatement pstmntInsert = getPreparedStatement (conn,  QUERY_INSERT_NON_STRING_INVALID_VALUES);

        while (rs.next()) {
            String valSpecType = rs.getString(1);
            String category = rs.getString(2);
            String shortName = rs.getString(3);
            String numValAsString = rs.getString(4); // numeric value as string (for export)
            String strVal = rs.getString(5);         // string value as string
            // ID of the CMN2_SwDataDefProps row created by createNetworkRepresentationProps; the
            // invalid value is attached to it rather than to the signal.
            Long swDataDefPropsId = safeGetLong(rs, 6);
            String strValTypeSrc = rs.getString(7);
                        
            pstmntInsert.setString(1, valSpecType);
            pstmntInsert.setString(2, category);
            pstmntInsert.setString(3, shortName);
            
            // Same rule as for init values: only OpaqueLiteral sources have their numeric column
            // derived from the verbatim string.
            String targetVal = getTargetNumValAsString(numValAsString, strVal, "OpaqueLiteral".equals(strValTypeSrc));
            pstmntInsert.setString(4, targetVal); 
            pstmntInsert.setString(5, strVal);
            
            safeSetLong(pstmntInsert, 6, swDataDefPropsId);
            
            pstmntInsert.execute();
        }
        
    }


    /**
     * Delegates to the protected overload with the invalid value query.
     */
    private void createNonStringInvalidValues(Connection conn) throws SQLException {
        // Retrieve values
        createNonStringInvalidValues(conn, QUERY_RETRIEVE_NON_STRING_INVALID_VALUES);
    }

    /**
     * Creates array invalid values from the string custom attributes
     */
    private void createStringInvalidValues(Connection conn) throws SQLException {
        Statement stmnt = getStatement(conn);
        ResultSet rs = stmnt.executeQuery(QUERY_RETRIEVE_STRING_INVALID_VALUES);
        
        PreparedStatement pstmntAddArrayVS = getPreparedStatement(conn, QUERY_ADD_ARRAY_VALSPEC_INVALID_VAL);
        PreparedStatement pstmntAddElementVS = getPreparedStatement(conn, QUERY_ADD_ARRAY_ELEMENT);
        
        while (rs.next()) {
            String invalidValName = rs.getString(1);
            // Parses the attribute text into element values. When the helper returns null, the row
            // is skipped and no parent array is inserted.
            List<Long> arrayVals = CustomWriterHelper.extractByteValues(rs.getString(2));
            Long networkRepPropsId = safeGetLong(rs, 3);
            
            if (arrayVals != null) {
                pstmntAddArrayVS.setString(1, invalidValName);
                pstmntAddArrayVS.setLong(2, networkRepPropsId);
                pstmntAddArrayVS.execute();
                
                Long key = null;
                // The key of the parent just inserted is read right after execute, before the
                // statement is reused for the next row.
                ResultSet rsKey = getGeneratedKeys(pstmntAddArrayVS);
                if (rsKey.next()) {
                    key = rsKey.getLong(1);
                }

                // Elements are written only when a parent key was returned.
                exportArrayElementValues(pstmntAddElementVS, invalidValName, arrayVals, key);
            }
        }
    }

    /**
     * Creates array init values from the string custom attributes
     */
    private void createStringInitValues(Connection conn) throws SQLException {
        Statement stmnt = getStatement(conn);
        ResultSet rs = stmnt.executeQuery(QUERY_RETRIEVE_STRING_INIT_VALUES);
        
        PreparedStatement pstmntAddArrayVS = getPreparedStatement(conn, QUERY_ADD_ARRAY_VALSPEC_INIT_VAL);
        PreparedStatement pstmntAddElementVS = getPreparedStatement(conn, QUERY_ADD_ARRAY_ELEMENT);
        
        while (rs.next()) {
            String initValName = rs.getString(1);
            // Same parsing as for invalid values; a null result skips this signal entirely.
            List<Long> arrayVals = CustomWriterHelper.extractByteValues(rs.getString(2));
            Long isigid = safeGetLong(rs, 3);
            
            if (arrayVals != null) {
                pstmntAddArrayVS.setString(1, initValName);
                pstmntAddArrayVS.setLong(2, isigid);
                pstmntAddArrayVS.execute();
                
                Long key = null;
                // Reads the generated key of the parent array inserted just above, so the elements
                // can point to it.
                ResultSet rsKey = getGeneratedKeys(pstmntAddArrayVS);
                
                if (rsKey.next()) {
                    key = rsKey.getLong(1);
                }

                exportArrayElementValues(pstmntAddElementVS, initValName, arrayVals, key);
            }
        }
        
    }

    /**
     * Writes one element row per value, labelled with the array name and its index. For example,
     * two values under 'Sig1_initVal' give 'Sig1_initVal_0' and 'Sig1_initVal_1'. An empty list
     * writes nothing.
     */
    private void exportArrayElementValues(PreparedStatement pstmntAddElementVS, String arrayValName, List<Long> arrayVals, Long key) throws SQLException {
        // Without a parent key the elements could not be linked, so none are written.
        if (key != null) {
            for (int idx = 0; idx < arrayVals.size(); idx++) {
                Long arrayVal = arrayVals.get(idx);
                pstmntAddElementVS.setString(1, arrayValName + "_" + idx);
                pstmntAddElementVS.setLong(2, arrayVal);
                pstmntAddElementVS.setLong(3, key);
                pstmntAddElementVS.execute();
            }
        }
    }

    
    /**
     * @param sourceNumVal    numeric value as string (for export)
     * @param sourceStringVal string value (from "raw" export)
     * @param isOpaque        is this "OpaqueLiteral" string
     * @return the numeric value to store
     */
    private String getTargetNumValAsString(String sourceNumVal, String sourceStringVal, boolean isOpaque) {
        // A null verbatim string is passed to processOpaqueLiteral as an empty string. For
        // non-opaque values the numeric string, which may be null, is returned unchanged.
        return isOpaque ? CustomWriterHelper.processOpaqueLiteral(sourceStringVal == null ? "" : sourceStringVal) : sourceNumVal;
    }

}
