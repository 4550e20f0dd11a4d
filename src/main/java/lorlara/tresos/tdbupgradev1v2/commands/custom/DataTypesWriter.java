/*
 * Converts the datatype records of SWC_Datatype into ImplementationDataType rows of
 * SWC2_AutosarDataType. Each converted type gets its elements, SwDataDefProps and data
 * constraints. doExecuteSQL fixes the order: create a temp table for array-element IDs, make sure
 * the default platform types exist, transfer each source datatype, then build elements for record
 * and array members. The shortName-to-ID map returned for the platform types is the shared state
 * that lets converted char, opaque, boolean, integer, real and string types point at a platform
 * type. Transferred types keep their source IDs, so element and SwDataDefProps rows can refer to
 * them by the same numbers.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclasses can swap the platform-type insert statement and the per-type custom attribute by
 * overriding getPlatformTypesInsertionStatement and invokeCustomDataTypeOperation;
 * getAR30Datatypes and getLimit are protected as well.
 */
public class DataTypesWriter extends AbstractSQLOperation {
	
    /**
     * Describes one of the AUTOSAR platform types that are created by default.
     */
    protected static class DefaultBaseDataType
    {
        /**
         * @param implDataType The shortName if the implementation datatype is AUTOSAR internal.
         *        Null if it's a float or integer.
         */
        public DefaultBaseDataType(String shortName, String uuidDataType, String uuidBaseType, String uuidDataConstr, 
                Long lowerLimit, String lowerLimitType, Long upperLimit, String upperLimitType, String encoding, Long bitsize, 
                String implDataType) {
            super();
            this.shortName = shortName;
            this.uuidDataType = uuidDataType;
            this.uuidBaseType = uuidBaseType;
            this.uuidDataConstr = uuidDataConstr;
            // The limits are assigned upper first, unlike the parameter order, but each goes to
            // its matching field.
            this.upperLimit = upperLimit;
            this.upperLimitType = upperLimitType;
            this.lowerLimit = lowerLimit;
            this.lowerLimitType = lowerLimitType;
            this.encoding = encoding;
            this.bitsize = bitsize;
            this.implDataType = implDataType;
        }        
        
        /**
         * Serves as the key of the map built by createDefaultPlatformDataTypes and as the
         * shortName of the data constraint and base type rows made for this entry.
         */
        public final String shortName;
        public final String uuidDataType;
        /**
         * When null, no CMN2_SwBaseType row is created and the SwDataDefProps base-type column is
         * written as NULL; only the boolean entry has this.
         */
        public final String uuidBaseType;
        /**
         * When null, no CMN2_DataConstr, rule or limits are created; the float and boolean entries
         * use this.
         */
        public final String uuidDataConstr;
        /**
         * Written into the limits row via Long.toString, so 255 becomes "255"; a null limit is
         * written as the text "INFINITE".
         */
        public final Long upperLimit;
        /**
         * Passed unchanged as the interval type of the limits row, so it must be one of the
         * ARLimit interval strings.
         */
        public final String upperLimitType;
        public final Long lowerLimit;
        public final String lowerLimitType;
        public final String encoding;
        public final Long bitsize;
        /**
         * Resolved through the map being filled in createDefaultPlatformDataTypes, so the named
         * entry must come earlier in DEFAULT_BASE_TYPES. A non-null value also makes the new
         * type's category TYPE_REFERENCE instead of VALUE.
         */
        public final String implDataType;
    }
	
    /**
     * One bound of a source range: the raw text value and an interval code. getLimit builds it
     * from the query columns.
     */
    protected static class ARLimit
    {
        /**
         * Kept as unparsed text so non-numeric bounds such as "INF" reach the constraint rows
         * intact; only getClosedIntegralValue tries to read it as a number.
         */
        private final String value;
        public final int intervalType;
        public static final int INTERVAL_OPEN = 0;
        public static final int INTERVAL_CLOSED = 1;
        /**
         * Used by getLimit when the interval column is missing or holds none of the three known
         * strings; getIntervalData turns it into a NULL interval type.
         */
        public static final int INTERVAL_UNKNOWN = 2;
        public static final int INTERVAL_INFINITE = 3;
        
        /**
         * These strings are compared with the SWC_ARLimit.intervalType text and written into
         * CMN2_InternalConstrs.
         */
        public static final String INTERVALSTR_OPEN = "OPEN";
        public static final String INTERVALSTR_CLOSED = "CLOSED";
        public static final String INTERVALSTR_INFINITE = "INFINITE";
        
        /**
         * Only OPEN limits are shifted by the offset. CLOSED, UNKNOWN and INFINITE values pass
         * through unchanged, so an OPEN upper limit of 256 gives 255. A value that does not parse
         * as a long, such as a decimal or "INF", yields null.
         */
        private BigInteger getClosedIntegralValue(long openClosedOffset)
        {
            long integralValue;
            try{
                integralValue = Long.parseLong(value);
            }catch(NumberFormatException e) {
                return null;
            }
            
            // Example for a lower bound: OPEN "0" with offset +1 gives 1, the smallest included
            // integer.
            if (intervalType == INTERVAL_OPEN)
                integralValue += openClosedOffset;
        
            return BigInteger.valueOf(integralValue);
        }
        
        public ARLimit(String value, int intervalType)
        {
            this.value = value;
            this.intervalType = intervalType;
        }
        
        /**
         * Offset -1 moves an open upper bound down to the largest included integer; a null limit
         * gives null, which callers treat as "no integral limit".
         */
        public static BigInteger getClosedIntegralUpperLimit(ARLimit upperLimit) {
            return (upperLimit != null) ? upperLimit.getClosedIntegralValue(-1) : null;
        }
        
        /**
         * Offset +1 moves an open lower bound up, so OPEN "-1" becomes 0.
         */
        public static BigInteger getClosedIntegralLowerLimit(ARLimit lowerLimit) {
            return (lowerLimit != null) ? lowerLimit.getClosedIntegralValue(+1) : null;
        }
    }

    /**
     * Immutable copy of one row of the getAR30Datatypes join: the type, both range bounds, the
     * BaseDataType custom attribute and the integer invalid value.
     */
    protected static class Datatype
    {
        public Datatype(long id, String datatype_Type, String shortName, String uuid, long package_Datatype_ID,
                long numberOfBits, String encoding, ARLimit lowerLimit, ARLimit upperLimit,
                long maxNumberOfChars, String fibexBaseDataType, Long integerTypeInvalidVal) {
            super();
            ID = id;
            Datatype_Type = datatype_Type;
            this.shortName = shortName;
            this.uuid = uuid;
            ARPackage_Datatype_ID = package_Datatype_ID;
            this.numberOfBits = numberOfBits;
            this.encoding = encoding;
            this.upperLimit = upperLimit;
            this.lowerLimit = lowerLimit;
            this.maxNumberOfchars = maxNumberOfChars;
            this.fibexBaseDataType = fibexBaseDataType;
            // Held as BigInteger so it can be compared directly with the closed limits in
            // getPlatformDataTypeForDataType and createDataConstrsForDatatype; a null Long stays
            // null.
            this.integerTypeInvalidVal = integerTypeInvalidVal != null ? BigInteger.valueOf(integerTypeInvalidVal.longValue()) : null;
        }

        /**
         * Matched against the text of the Datatype_Type column.
         */
        public static final String RECORD = "RecordType";
        public static final String ARRAY = "ArrayType";
        public static final String OPAQUE = "OpaqueType";
        public static final String STRING = "StringType";
        public static final String CHAR = "CharType";
        public static final String BOOLEAN = "BooleanType";
        public static final String INTEGER = "IntegerType";
        public static final String REAL = "RealType";
        
        /**
         * Category values written to the category columns of the new type and element rows.
         */
        public static final String CATEGORY_STRUCTURE = "STRUCTURE";
        public static final String CATEGORY_ARRAY = "ARRAY";
        public static final String CATEGORY_TYPE_REFERENCE = "TYPE_REFERENCE";
        
        public final long ID;
        public final String Datatype_Type;
        public final String shortName;
        public final String uuid;
        /**
         * Also used as the package of the per-type data constraint made in
         * createDataConstrsForDatatype.
         */
        public final long ARPackage_Datatype_ID;
        public final long numberOfBits;
        public final String encoding;
        public final ARLimit lowerLimit;
        public final ARLimit upperLimit;
        /**
         * -1 when the source column is NULL, as set in getAR30Datatypes.
         */
        public final long maxNumberOfchars;
        /**
         * Value of the 'BaseDataType' custom attribute, used as a key into
         * FIBEX2ASR4_BASE_DATA_TYPES; null when the attribute is absent.
         */
        public final String fibexBaseDataType;
        public final BigInteger integerTypeInvalidVal;

        public String getSWC40CategoryFromSWC31DataType()
        {
            // ArrayType and StringType give ARRAY, RecordType gives STRUCTURE, and every other
            // type gives TYPE_REFERENCE. Datatype_Type must be non-null because equals is called
            // on it.
            if (Datatype_Type.equals(ARRAY))
                return CATEGORY_ARRAY;
            else if (Datatype_Type.equals(RECORD))
                return CATEGORY_STRUCTURE;
            else if (Datatype_Type.equals(STRING))
                return CATEGORY_ARRAY; // TODO Is this right?
            return CATEGORY_TYPE_REFERENCE;
        }


    }    
    
	/**
	 * Possible values of the BaseDataType custom attribute, used only as keys of
	 * FIBEX2ASR4_BASE_DATA_TYPES.
	 */
	private static final String FIBEX_BASE_TYPE_UINT8 = "UInt8"; 
	private static final String FIBEX_BASE_TYPE_UINT16 = "UInt16";
	private static final String FIBEX_BASE_TYPE_UINT32 = "UInt32"; 
	private static final String FIBEX_BASE_TYPE_SINT8 = "SInt8";
	private static final String FIBEX_BASE_TYPE_SINT16 = "SInt16";
	private static final String FIBEX_BASE_TYPE_SINT32 = "SInt32";
	private static final String FIBEX_BASE_TYPE_UINT8_N = "UInt8_n";
	private static final String FIBEX_BASE_TYPE_FLOAT = "Float";
	private static final String FIBEX_BASE_TYPE_DOUBLE = "Double";
	/**
	 * shortNames of the default platform types; they are also the keys of the map returned by
	 * createDefaultPlatformDataTypes.
	 */
	private static final String BASE_TYPE_UINT8 = "uint8"; 
	private static final String BASE_TYPE_UINT16 = "uint16";
	private static final String BASE_TYPE_UINT32 = "uint32"; 
	private static final String BASE_TYPE_SINT8 = "sint8";
	private static final String BASE_TYPE_SINT16 = "sint16";
	private static final String BASE_TYPE_SINT32 = "sint32";
	private static final String BASE_TYPE_BOOLEAN = "boolean";
	private static final String BASE_TYPE_FLOAT32 = "float32";
	private static final String BASE_TYPE_FLOAT64 = "float64";

	/**
	 * Built once at class initialisation; getPlatformDataTypeForDataType only reads it.
	 */
	private static final LinkedHashMap<String,String> FIBEX2ASR4_BASE_DATA_TYPES = mapFibex2ASR4BaseDataTypes(); 
	
	private static LinkedHashMap<String,String> mapFibex2ASR4BaseDataTypes() {
    	LinkedHashMap<String,String> ret = new LinkedHashMap<String,String>();
    	ret.put(FIBEX_BASE_TYPE_UINT8, BASE_TYPE_UINT8);
    	ret.put(FIBEX_BASE_TYPE_UINT16, BASE_TYPE_UINT16);
    	ret.put(FIBEX_BASE_TYPE_UINT32, BASE_TYPE_UINT32);
    	ret.put(FIBEX_BASE_TYPE_SINT8, BASE_TYPE_SINT8);
    	ret.put(FIBEX_BASE_TYPE_SINT16, BASE_TYPE_SINT16);
    	ret.put(FIBEX_BASE_TYPE_SINT32, BASE_TYPE_SINT32);
    	// Maps to null, so a type with this attribute gets -1 as its platform type; names not in
    	// the map also yield null from get.
    	ret.put(FIBEX_BASE_TYPE_UINT8_N, null);
    	ret.put(FIBEX_BASE_TYPE_FLOAT, BASE_TYPE_FLOAT32);
    	ret.put(FIBEX_BASE_TYPE_DOUBLE, BASE_TYPE_FLOAT64);
    	return ret;
    }
    
     /**
      * Order matters: boolean refers to uint8 through implDataType, so uint8 must be processed
      * first. New types also get consecutive IDs in this order. Integer entries carry CLOSED
      * limits matching their bit width; float entries have a base type but no constraint; boolean
      * has neither.
      */
     private static final DefaultBaseDataType[] DEFAULT_BASE_TYPES = {
     	new DefaultBaseDataType(BASE_TYPE_UINT8, "9c6fc0b4-1591-4f4e-99e7-ca91a735bed6", 
     	 "9c9170f4-fd11-4b94-b892-47be691fa099", "1dc0479f-a097-4ed6-a5c7-805a4dd1c2fa", 
     	 new Long(0), "CLOSED", new Long(255), "CLOSED", "NONE", new Long(8), null)
     	,new DefaultBaseDataType(BASE_TYPE_UINT16, "f695f589-75a0-4dfe-a711-b6f7c5f059a2", 
     	 "328291cc-b58f-46cd-8628-74e2f7fd0224", "33278634-3993-47b9-8138-0bcdf7d3446f", 
     	 new Long(0), "CLOSED", new Long(65535), "CLOSED", "NONE", new Long(16), null)
     	,new DefaultBaseDataType(BASE_TYPE_UINT32, "ae8a807c-0ffa-4d3a-9b85-ca04c5eea1cd", 
     	 "ccb9d0c0-100b-4ddc-8ca0-659b5bc3935b", "5af7ab7b-475b-4703-a8f8-e0702632e0c2", 
     	 new Long(0), "CLOSED", new Long(4294967295L), "CLOSED", "NONE", new Long(32), null)
     	,new DefaultBaseDataType(BASE_TYPE_SINT8, "ded6dfbb-097f-417a-99ff-154382d813ef", 
     	 "bbc17275-fb89-42ef-8c12-ec6edc731c8f", "1b384cba-407d-44fc-908b-134873e34424", 
     	 new Long(-128), "CLOSED", new Long(127), "CLOSED", "2C", new Long(8), null)
     	,new DefaultBaseDataType(BASE_TYPE_SINT16, "bf8cfcb7-7524-4cc3-ba49-e2429fcf66e6", 
     	 "b52ff30f-03dd-4e3d-972d-afa2669a3603", "ac295dbc-6142-43e9-8e88-d621354adaee", 
     	 new Long(-32768), "CLOSED", new Long(32767), "CLOSED", "2C", new Long(16), null)
     	,new DefaultBaseDataType(BASE_TYPE_SINT32, "742bf5a4-11aa-4be1-9ef4-a53adf40e039", 
     	 "2a2beacb-8aba-47ac-9f7d-cb23224db1d5", "32c6abd4-64cf-4190-ae1a-8939d5412b9b", 
     	 new Long(-2147483648L), "CLOSED", new Long(2147483647L), "CLOSED", "2C", new Long(32), null)
     	,new DefaultBaseDataType(BASE_TYPE_FLOAT32, "27685c3c-a3da-4d43-9f10-5f09788c8d2b", 
     	 "5faba2f3-9991-4847-afa1-ef5354d2e4d0", null, 
     	 null, null, null, null, "IEEE754", new Long(32), null)
     	,new DefaultBaseDataType(BASE_TYPE_FLOAT64, "0697dd1d-0bf6-400f-88a7-f710f5aa59cb", 
     	 "9916d232-350d-4451-9fd9-c24dae3c2e30", null, 
     	 null, null, null, null, "IEEE754", new Long(64), null)
     	,new DefaultBaseDataType(BASE_TYPE_BOOLEAN, "395c23f0-6f1a-4cc7-a45e-e76d579d72d5", 
     	 null, null, 
     	 null, null, null, null, null, new Long(8), BASE_TYPE_UINT8)     	 
     };
	
	/**
	 * Five parameters in order: ID, category, uuid, shortName, package ID; the type column is
	 * fixed. It is a plain insert, so createDefaultPlatformDataTypes checks the shortName first.
	 */
	private static final String PLATFORM_TYPES_INSERTION_STATEMENT = 
		
        "insert into SWC2_AutosarDatatype " +
        "  (ID, AutosarDataType_Type, " +
        "      category," +
        "    uuid, " +
        "shortName, ARPackage_AutosarDataType_ID " +
        ") values " +
        " (?," +
        "  'ImplementationDataType', ?," +
        "           ?," +
        "    ?," +
        "         ?)"
            ;
	
	/**
	 * fileName and lineNumber are only handed to the superclass.
	 */
	public DataTypesWriter(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}
		
	/**
	 * Maps each SWC_ArrayElement ID to the element row created for it. It must exist before
	 * createImplDataTypeElemsForArrayElems, which writes to it only when it inserts a new element.
	 */
	private void createArrayElementMap(Connection conn) throws SQLException {
		String query = "create temp table [tmp:ArrayElementMap] ( ID_ArrayElement integer," +
				"ID_ImplDataTypeElement integer)";
		Statement stmnt = getStatement(conn);
		stmnt.execute(query);
	}

    @Override
	public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
		
		// Created first so the array-element pass can record its mappings.
		createArrayElementMap(conn);
		
		// Must run before the transfer, which needs the platform type IDs keyed by shortName.
		Map<String,Long> baseDataTypeMap = createDefaultPlatformDataTypes(conn);

		Map<Long,Datatype> dataTypesAR30 = getAR30Datatypes(conn);
		// Type rows must exist before the element passes, because element rows point at their
		// owning type through its ID.
		transferDataTypes(conn, dataTypesAR30.values(), baseDataTypeMap);
		
		// transferStringDatatype picks string element IDs above the current max of
		// SWC_RecordElement, so this pass's insert-or-replace with record element IDs does not
		// overwrite them.
		createImplDataTypeElemsForRecordElems(conn, dataTypesAR30);
		createImplDataTypeElemsForArrayElems(conn, dataTypesAR30);
		
		return APIOperationStatus.getOkStatus();
	}

	/**
	 * One prepared statement serves the whole loop. The insert-or-replace keyed on ID means a
	 * repeated run rewrites a type's row instead of adding a second one. Records and arrays only
	 * get their type row here; strings get a byte-array element; all other types get a
	 * platform-type link and possibly a constraint.
	 */
	private void transferDataTypes(Connection conn, Collection<Datatype> swc31Datatypes, Map<String,Long> baseDataTypeMap) throws SQLException {

		PreparedStatement pstmntAddAR40DataType = getPreparedStatement(conn, 

            "insert or replace into SWC2_AutosarDataType " +
            "  (ID, AutosarDataType_Type, " +
            "\t\tcategory, " + 
            "\tuuid, shortName, ARPackage_AutosarDataType_ID)" + 
            " values " +
            " (?,  " +
            "'ImplementationDataType', " + 
            "  ?," +
            "          ?," +
            "    ?," +
            "         ?)"
            		);

		for (Datatype swc31Datatype : swc31Datatypes)
		{
			// The new row reuses the source ID, so the ImplementationDataType_SubElement_ID and
			// RecordElement_Type_ID values copied later still match it.
			pstmntAddAR40DataType.setLong(1, swc31Datatype.ID);
			pstmntAddAR40DataType.setString(2, swc31Datatype.getSWC40CategoryFromSWC31DataType());
			pstmntAddAR40DataType.setString(3, swc31Datatype.uuid);
			pstmntAddAR40DataType.setString(4, swc31Datatype.shortName);
			pstmntAddAR40DataType.setLong(5, swc31Datatype.ARPackage_Datatype_ID);

			pstmntAddAR40DataType.execute();
			if (Datatype.RECORD.equals(swc31Datatype.Datatype_Type) || Datatype.ARRAY.equals(swc31Datatype.Datatype_Type))
			{
			    // the elements of records and arrays are created by the createImplDataTypeElemsFor...Elems methods
			}
			else if (swc31Datatype.Datatype_Type.equals(Datatype.STRING))
			{
				// createDefaultPlatformDataTypes puts every default shortName into the map,
				// whether the type was created or found, so uint8 is normally present; -1 is the
				// fallback passed on otherwise.
				long uint8ID = -1;
				if (baseDataTypeMap.containsKey(BASE_TYPE_UINT8))
					uint8ID = baseDataTypeMap.get(BASE_TYPE_UINT8).longValue();
				transferStringDatatype(conn, swc31Datatype, uint8ID);
			}
			else
			{
				// Yields -1 when no platform type applies; that value is still written as the
				// ImplementationDataType reference.
				long baseTypeKey = getPlatformDataTypeForDataType(swc31Datatype, baseDataTypeMap);
				updateOrCreateSwDataDefPropsOfDatatype(conn, swc31Datatype, baseTypeKey);
			}
		}
	}
	
	/**
	 * Gives a string type one TYPE_REFERENCE element whose arraySize is maxNumberOfchars (-1 if
	 * the source column was NULL). The element is named like the type and belongs to it. A
	 * SwDataDefProps row then points that element at the uint8 platform type.
	 */
	private void transferStringDatatype(Connection conn, Datatype stringDataType, long uint8ID) throws SQLException {
		
		String queryInsertDataTypeElement = 
			"insert into CMN2_ImplementationDataTypeElement " +
			" (ID, category, " +
			"          shortName, arraySize, arraySizeSemantics, ImplementationDataType_SubElement_ID)" +
			" values " +
			" (?," +
			"  'TYPE_REFERENCE', ?," +
			"         ?," +
			"         'FIXEDSIZE', " +
			"     ?)";
		
		String queryInsertSwDataDefProp = 
			"insert into CMN2_SwDataDefProps " +
			" (SwDataDefProps_ImplementationDataTypeElement_ID," +
			" SwDataDefProps_ImplementationDataType_ID)" +
			" values " +
			" (?," +
			"                                                 ?)";


		// The new ID is one above the largest ID in both SWC_RecordElement and
		// CMN2_ImplementationDataTypeElement, and at least 1. Example: maxima 40 and 12 give 41.
		// An empty table returns a NULL max, which getLong reads as 0, giving 1. Both maxima are
		// read again on each call, so consecutive strings get consecutive IDs.
		long dataTypeElementId = 1;

		Statement stmnt = getStatement(conn);
		ResultSet rsKey = stmnt.executeQuery("select max(ID) from SWC_RecordElement");
		if (rsKey.next())
			dataTypeElementId = Math.max(rsKey.getLong(1) +1, dataTypeElementId);
		rsKey = stmnt.executeQuery("select max(ID) from CMN2_ImplementationDataTypeElement");
		if (rsKey.next())
			dataTypeElementId = Math.max(rsKey.getLong(1) +1, dataTypeElementId);

		PreparedStatement stmntInsDataTypeElem = getPreparedStatement(conn, queryInsertDataTypeElement);
		stmntInsDataTypeElem.setLong(1, dataTypeElementId);
		stmntInsDataTypeElem.setString(2, stringDataType.shortName);
		stmntInsDataTypeElem.setLong(3, stringDataType.maxNumberOfchars);
		stmntInsDataTypeElem.setLong(4, stringDataType.ID);
		stmntInsDataTypeElem.execute();
				
		PreparedStatement stmntInsSwDefProps1 = getPreparedStatement(conn, queryInsertSwDataDefProp);
		stmntInsSwDefProps1.setLong(1, dataTypeElementId);
		stmntInsSwDefProps1.setLong(2, uint8ID);
		stmntInsSwDefProps1.execute();
	}
	
	/**
	 * Walks SWC_ArrayElement in ID order. Columns: 2 shortName, 3 uuid, 4 maxNumberOfElements, 5
	 * owning array type, 6 element type, 7 array element ID; column 1 is read but not used. An
	 * element that already exists under the same shortName and owner is updated in place;
	 * otherwise a new one is inserted with a generated ID. Either way its SwDataDefProps then
	 * point at the element type.
	 */
	private void createImplDataTypeElemsForArrayElems(Connection conn, Map<Long,Datatype> dataTypesAR30) throws SQLException {

		String queryArrayElems = 
			"select category, shortName, uuid, maxNumberOfElements, ArrayElement_ArrayType_ID," +
		    " ArrayElement_Type_ID, ID" +
		    " from SWC_ArrayElement" + 
		    " order by ID";
		
		String queryInsertDataTypeElement = 
	         "insert into CMN2_ImplementationDataTypeElement " +
	            " (category, " +
	            "shortName, " +
		    "uuid, " +
		    "arraySize, " +
		    "arraySizeSemantics, ImplementationDataType_SubElement_ID)" +
		    " values " +
		    " (?, " +
		    "       ?, " +
		    "\t\t  ?, " +
		    "\t?, " +
		    "\t\t   'FIXEDSIZE',     ?)";		

		String queryUpdateDataTypeElement = "update CMN2_ImplementationDataTypeElement set category = ?, " +
	        "shortName = ?, " +
	        "uuid = ?, " +
	        "arraySize = ?, " +
	        "arraySizeSemantics = 'FIXEDSIZE', " +
            "ImplementationDataType_SubElement_ID = ?" +
            "where ID = ?"
            ;
		
		// This lookup finds an element row already present, for example from an earlier run, so a
		// repeated run does not add duplicates for arrays.
		String checkForImportedDataTypeElement = "select ID from CMN2_ImplementationDataTypeElement where shortName = ? and " +
		                                        " ImplementationDataType_SubElement_ID = ?";
		
		String queryUpdateArrayElementMap =  "insert into [tmp:ArrayElementMap] (ID_ArrayElement, ID_ImplDataTypeElement) values (?, ?)" ;
		                                        

		Statement stmntQueryArrayElements = getStatement(conn);
		PreparedStatement pstmntInsertDTypeEl = getPreparedStatement(conn, queryInsertDataTypeElement);
 		PreparedStatement pstmntUpdateDTypeEl = getPreparedStatement(conn, queryUpdateDataTypeElement);
		PreparedStatement pstmntCheckForImportedEl = getPreparedStatement(conn, checkForImportedDataTypeElement);
		PreparedStatement pstmntUpdateArrayElementMap = getPreparedStatement(conn, queryUpdateArrayElementMap);
		
		stmntQueryArrayElements.execute(queryArrayElems);
		ResultSet rs = stmntQueryArrayElements.getResultSet();
		while(rs.next())
		{
			// The category comes from the type in column 5, the owning array type. An ArrayType
			// gives ARRAY, which the check below turns into TYPE_REFERENCE. A type missing from
			// dataTypesAR30 leaves the category null, and null is written.
			Long dataTypeID = new Long(rs.getLong(5));
			String category = null;
			if (dataTypesAR30.containsKey(dataTypeID))
			{
				String tmp = dataTypesAR30.get(dataTypeID).getSWC40CategoryFromSWC31DataType();
				
				// Referenced DataTypeElement must not be ARRAY or STRUCTURE, as AR3.x only allows a single level
				// of arrays. The category for that level is ARRAY, which is replaced by TYPE_REFERENCE.
				if (Datatype.CATEGORY_ARRAY.equals(tmp) || Datatype.CATEGORY_STRUCTURE.equals(tmp))
					category = Datatype.CATEGORY_TYPE_REFERENCE;
				else
					category = tmp;
			}
			pstmntCheckForImportedEl.setString(1, rs.getString(2));
			pstmntCheckForImportedEl.setLong(2, rs.getLong(5));
			pstmntCheckForImportedEl.execute();
			ResultSet rsCheck = pstmntCheckForImportedEl.getResultSet();
			// Stays -1 if the insert returns no generated key, and that -1 is then written to the
			// temp table and used for the SwDataDefProps lookup.
			long elementId = -1;
			if (rsCheck.next())
			{
				elementId = rsCheck.getLong(1);
				
                // The update path reuses the found ID and does not write the temp table, so only
                // newly inserted elements get a mapping.
                pstmntUpdateDTypeEl.setString(1, category);
                pstmntUpdateDTypeEl.setString(2, rs.getString(2));
                pstmntUpdateDTypeEl.setString(3, rs.getString(3));
                pstmntUpdateDTypeEl.setLong(4, rs.getLong(4));
                pstmntUpdateDTypeEl.setLong(5, rs.getLong(5));
                pstmntUpdateDTypeEl.setLong(6, elementId);
                pstmntUpdateDTypeEl.execute();
			}
			else
			{
				pstmntInsertDTypeEl.setString(1, category);
				pstmntInsertDTypeEl.setString(2, rs.getString(2));
				pstmntInsertDTypeEl.setString(3, rs.getString(3));
				pstmntInsertDTypeEl.setLong(4, rs.getLong(4));
				pstmntInsertDTypeEl.setLong(5, rs.getLong(5));
				pstmntInsertDTypeEl.execute();			
				ResultSet rskey = getGeneratedKeys(pstmntInsertDTypeEl);
				if (rskey.next())
					elementId = rskey.getLong(1);
				
				// Column 7 is the source array element ID, recorded against the generated element
				// ID.
				pstmntUpdateArrayElementMap.setLong(1, rs.getLong(7));
				pstmntUpdateArrayElementMap.setLong(2, elementId);
				pstmntUpdateArrayElementMap.execute();
				rskey.close();
			}
			// Column 6 is the element's own type, which becomes the ImplementationDataType of the
			// element's SwDataDefProps.
			updateOrCreateSwDataDefPropsForDataTypeElement(conn, elementId, rs.getLong(6));
		}
		

	}

	/**
	 * Copies each SWC_RecordElement into CMN2_ImplementationDataTypeElement under its own ID.
	 * Because of insert or replace, a repeated run overwrites the row. The owner is
	 * RecordType_Element_ID in column 5; the category comes from that owner's type, and column 2
	 * is read but not used. The element's SwDataDefProps then point at column 6.
	 */
	private void createImplDataTypeElemsForRecordElems(Connection conn, Map<Long,Datatype> dataTypesAR30) throws SQLException {
		
		String queryStructMembers = "select ID, category, shortName, uuid," +
		    " RecordType_Element_ID, RecordElement_Type_ID" +
		    "  from SWC_RecordElement";		
		
	      String queryInsertDataTypeElement = 
	         "insert or replace into CMN2_ImplementationDataTypeElement " +
	            " (ID, category, " +
	            "shortName, " +
		    "uuid, " +
		    "ImplementationDataType_SubElement_ID)" +
		    " values " +
		    " (?, " +
		    " ?, " +
		    "       ?, " +
		    "\t\t  ?, " +
		    "\t?)"
		;

		Statement stmntQueryStructMembers = getStatement(conn);
		PreparedStatement pstmntInsertDTypeEl = getPreparedStatement(conn, queryInsertDataTypeElement);
 		
		stmntQueryStructMembers.execute(queryStructMembers);
		ResultSet rs = stmntQueryStructMembers.getResultSet();
		while(rs.next())
		{
			Long dataTypeID = new Long(rs.getLong(5));
			String category = null;
			if (dataTypesAR30.containsKey(dataTypeID))
			{
				String tmp = dataTypesAR30.get(dataTypeID).getSWC40CategoryFromSWC31DataType();
				// see comment for the same code in createImplDataTypeElemsForArrayElems
				if (Datatype.CATEGORY_ARRAY.equals(tmp) || Datatype.CATEGORY_STRUCTURE.equals(tmp))
					category = Datatype.CATEGORY_TYPE_REFERENCE;
				else
					category = tmp;
			}				
			// Reusing the source ID keeps the row addressable without a mapping table, unlike the
			// array pass.
			pstmntInsertDTypeEl.setLong(1, rs.getLong(1));
			pstmntInsertDTypeEl.setString(2, category);
			pstmntInsertDTypeEl.setString(3, rs.getString(3));
			pstmntInsertDTypeEl.setString(4, rs.getString(4));
			pstmntInsertDTypeEl.setLong(5, dataTypeID);
			pstmntInsertDTypeEl.execute();

			// The element ID passed here is the same source ID written above.
			updateOrCreateSwDataDefPropsForDataTypeElement(conn, rs.getLong(1), rs.getLong(6));
		}
		
	}

	/**
	 * Links one element to its type through SwDataDefProps. If a row for the element exists, the
	 * first one found is rewritten and its base type cleared. Otherwise a new row is inserted with
	 * only the two references set. The three statements are prepared again on every call.
	 */
	private void updateOrCreateSwDataDefPropsForDataTypeElement(Connection conn, long dataTypeElementId,
			long implementationDataTypeID) throws SQLException {
		String queryInsertSwDataDefProp = 
				"insert into CMN2_SwDataDefProps " +
				" (SwDataDefProps_ImplementationDataTypeElement_ID," +
				" SwDataDefProps_ImplementationDataType_ID)" +
				" values " +
				" (?," +
				" \t\t\t\t\t\t\t\t\t\t\t\t?)";

		String queryUpdateSwDataDefProp = "update CMN2_SwDataDefProps " +
		"set SwDataDefProps_ImplementationDataTypeElement_ID = ?, " +
        "SwDataDefProps_ImplementationDataType_ID = ?, " +
        "SwDataDefProps_BaseType_ID = null " +
        "where " +
        " ID = ?";
		String queryFindSwDataDefProp = "select ID from CMN2_SwDataDefProps where " +
		                                " SwDataDefProps_ImplementationDataTypeElement_ID = ?";

		PreparedStatement stmntFindSwDataDefProp = getPreparedStatement(conn, queryFindSwDataDefProp);
		PreparedStatement pstmntInsertSwDataDefProp = getPreparedStatement(conn, queryInsertSwDataDefProp);
		PreparedStatement pstmntUpdateSwDataDefProp = getPreparedStatement(conn, queryUpdateSwDataDefProp);
		
		stmntFindSwDataDefProp.setLong(1, dataTypeElementId);
		stmntFindSwDataDefProp.execute();
		ResultSet rsFindSwDataDefProp = stmntFindSwDataDefProp.getResultSet();
		if (rsFindSwDataDefProp.next())
		{
			pstmntUpdateSwDataDefProp.setLong(1, dataTypeElementId);
			pstmntUpdateSwDataDefProp.setLong(2, implementationDataTypeID);
			pstmntUpdateSwDataDefProp.setLong(3, rsFindSwDataDefProp.getLong(1));
			pstmntUpdateSwDataDefProp.execute();
		}
		else
		{
			pstmntInsertSwDataDefProp.setLong(1, dataTypeElementId);
			pstmntInsertSwDataDefProp.setLong(2, implementationDataTypeID);
			pstmntInsertSwDataDefProp.execute();
		}
	}
	
	/**
	 * Chooses the platform type ID for a simple type; the result is -1 when none applies. The
	 * BaseDataType attribute wins, but only when there is no invalid value. Records, arrays and
	 * strings return -1 directly. Other types are judged by Datatype_Type, and unknown types fall
	 * back to uint32. A chosen name missing from baseDataTypeMap also yields -1.
	 */
	private long getPlatformDataTypeForDataType(Datatype dataType, Map<String,Long> baseDataTypeMap) 
	{
		String baseTypeName = null;
	    if (dataType.fibexBaseDataType != null && dataType.integerTypeInvalidVal == null)
	    	baseTypeName = FIBEX2ASR4_BASE_DATA_TYPES.get(dataType.fibexBaseDataType);
   	    else if (dataType.Datatype_Type.equals(Datatype.ARRAY) ||
   	    		dataType.Datatype_Type.equals(Datatype.RECORD) ||
   	    		dataType.Datatype_Type.equals(Datatype.STRING))
   	    {
   	    	return -1;
   	    }   	    			
   	    else if (dataType.Datatype_Type.equals(Datatype.CHAR))
   	    {
   	    	// Only the exact text "UTF-16" selects uint16; a null or any other encoding gives
   	    	// uint8.
   	    	if (dataType.encoding != null && dataType.encoding.equals("UTF-16"))
   	    		baseTypeName = BASE_TYPE_UINT16;
   	    	else
   	    		baseTypeName = BASE_TYPE_UINT8;
   	    }
   	    else if (dataType.Datatype_Type.equals(Datatype.OPAQUE))
   	    {
   	    	// 1 to 8 bits give uint8, 9 to 16 give uint16, anything larger gives uint32. Zero or
   	    	// negative sizes also give uint32.
   	    	if (dataType.numberOfBits > 0)
   	    	{
   	    		if (dataType.numberOfBits <= 8)
   	    			baseTypeName = BASE_TYPE_UINT8;
   	    		else if (dataType.numberOfBits <= 16)
   	    			baseTypeName = BASE_TYPE_UINT16;
   	    		else
   	    			baseTypeName = BASE_TYPE_UINT32;
   	    	}
   	    	else
   	    		baseTypeName = BASE_TYPE_UINT32;
   	    }
   	    else if (dataType.Datatype_Type.equals(Datatype.BOOLEAN))
   	    {
   	    	baseTypeName = BASE_TYPE_BOOLEAN;
   	    }
   	    else if (dataType.Datatype_Type.equals(Datatype.INTEGER))
   	    {
  	          // Bounds come back closed, so OPEN 256 counts as 255. A non-numeric bound such as
  	          // "INF" gives null, which selects the uint32 default below.
  	          BigInteger ul = ARLimit.getClosedIntegralUpperLimit(dataType.upperLimit);
	          BigInteger ll = ARLimit.getClosedIntegralLowerLimit(dataType.lowerLimit);
	          if (ul != null && ll != null)
	          {
	        	  if (dataType.integerTypeInvalidVal != null)
	        	  { 
	        		  // The range is widened to hold the invalid value. Example: 0..100 with
	        		  // invalid 255 becomes 0..255 and so uint8. With invalid -1 it becomes
	        		  // -1..100, which is signed.
	        		  ul = ul.compareTo(dataType.integerTypeInvalidVal) < 0 ? dataType.integerTypeInvalidVal : ul;
	        		  ll = ll.compareTo(dataType.integerTypeInvalidVal) > 0 ? dataType.integerTypeInvalidVal : ll;
	        	  }
	        	  	        	  
	        	  // For non-negative ranges only the upper bound's bit length counts. Example:
	        	  // CLOSED 0 and OPEN 256 give ul 255, bitLength 8, so uint8. 256 has bitLength 9
	        	  // and gives uint16.
	        	  if (ll.compareTo(BigInteger.ZERO) >= 0)
	              {
	        		  if (ul.bitLength() > 16)
	        			  baseTypeName = BASE_TYPE_UINT32;
	        		  else if (ul.bitLength() > 8)
	        			  baseTypeName = BASE_TYPE_UINT16;
	        		  else
	        			  baseTypeName = BASE_TYPE_UINT8;
	              }
	        	  else
	        	  {
	        		  // BigInteger.bitLength excludes the sign, so one bit is added. Example:
	        		  // -128..127 gives max(7,7)+1 = 8, so sint8; -129..100 gives max(8,7)+1 = 9,
	        		  // so sint16. Ranges needing more than 32 bits still get the 32-bit types, as
	        		  // no wider one is listed.
	        		  int bitLength = Math.max(ul.bitLength(), ll.bitLength()) +1;
	        		  if (bitLength > 16)
	        			  baseTypeName = BASE_TYPE_SINT32;
	        		  else if (bitLength > 8)
	        			  baseTypeName = BASE_TYPE_SINT16;
	        		  else
	        			  baseTypeName = BASE_TYPE_SINT8;
	        	  }
	          }
	          else
	        	  baseTypeName = BASE_TYPE_UINT32; // default if a limit is missing or not integral
   	    }
   	    else if (dataType.Datatype_Type.equals(Datatype.REAL))
   	    {
   	    	// Only "SINGLE" selects float32; a null or any other encoding selects float64.
   	    	if (dataType.encoding != null && dataType.encoding.equals("SINGLE"))
   	    		baseTypeName = BASE_TYPE_FLOAT32;
   	    	else
   	    		baseTypeName = BASE_TYPE_FLOAT64;
   	    }
   	    else
   	    	baseTypeName = BASE_TYPE_UINT32;     

	    if (baseTypeName != null && baseDataTypeMap.containsKey(baseTypeName))
	    	return baseDataTypeMap.get(baseTypeName).longValue();
		return -1L;
	}
	
	/**
	 * Points the source type's SwDataDefProps at the chosen platform type. An existing row is
	 * updated, with its base type cleared and its constraint reference replaced. Otherwise a row
	 * is inserted. A baseTypeID of -1 is written as it is.
	 */
	private void updateOrCreateSwDataDefPropsOfDatatype(Connection conn, Datatype asr31DataType, long baseTypeID) throws SQLException {
		
        PreparedStatement pstmntQuery = getPreparedStatement(conn, 
        "select ID from CMN2_SwDataDefProps " + 
        "where SwDataDefProps_AutosarDataType_ID = ?");

		PreparedStatement pstmntCreate = getPreparedStatement(conn,
        "insert into CMN2_SwDataDefProps " + 
        "(SwDataDefProps_AutosarDataType_ID, " + 
		" SwDataDefProps_ImplementationDataType_ID, " +		
		" SwDataDefProps_DataConstr_ID) " + 
		"values (?, ?, ?)"
	    );
		
		// Called before the lookup, so a constraint is created on both the update and the insert
		// path whenever both limits exist.
		Long constrID = createDataConstrsForDatatype(conn, asr31DataType);

		PreparedStatement pstmntUpdate = getPreparedStatement(conn,
		"update " + 
		"CMN2_SwDataDefProps set SwDataDefProps_ImplementationDataType_ID = ?, " + 
		"SwDataDefProps_BaseType_ID = null, " +
		"SwDataDefProps_DataConstr_ID = ? " +
		"where ID = ?");

		pstmntQuery.setLong(1, asr31DataType.ID);
		ResultSet rs = pstmntQuery.executeQuery();
		if (rs.next())
		{
			long swKey = rs.getLong(1);
			pstmntUpdate.setLong(1, baseTypeID);
			safeSetLong(pstmntUpdate, 2, constrID);
			pstmntUpdate.setLong(3, swKey);
			pstmntUpdate.execute();
		}
		else
		{
			pstmntCreate.setLong(1, asr31DataType.ID);
			pstmntCreate.setLong(2, baseTypeID);
			safeSetLong(pstmntCreate, 3, constrID);
			pstmntCreate.execute();
		}
	}

	/**
	 * Returns null without writing anything when either limit is missing. Otherwise it inserts a
	 * constraint named shortName plus "_dataConstr" in the type's own package, one rule, and one
	 * limits row. The constraint ID is returned even when the rule yields no key; in that case no
	 * limits row is written.
	 */
	private Long createDataConstrsForDatatype(Connection conn, Datatype asr31DataType) throws SQLException {
		
		Long ret = null;
		if (asr31DataType.upperLimit == null || asr31DataType.lowerLimit == null)
			return ret;

		String dataConstrShortName = asr31DataType.shortName+ "_dataConstr";
		PreparedStatement pstmntAddConstr = getPreparedStatement(conn,
			"insert into CMN2_DataConstr ( shortName, ARPackage_DataConstr_ID ) values ("
				+ "?, ?);");
		pstmntAddConstr.setString(1, dataConstrShortName);
		pstmntAddConstr.setLong(2, asr31DataType.ARPackage_Datatype_ID);
		pstmntAddConstr.execute();

		ResultSet keys = getGeneratedKeys(pstmntAddConstr);
		if (keys != null && keys.next())
		{
			ret = keys.getLong(1);
			PreparedStatement pstmntAddConstrRule = getPreparedStatement(conn,
				"insert into CMN2_DataConstrRule ( DataConstrRule_DataConstr_ID ) values ( ? );");
			pstmntAddConstrRule.setLong(1, ret);
			pstmntAddConstrRule.execute();
			
			ResultSet rulesKeys = getGeneratedKeys(pstmntAddConstrRule);
			if (rulesKeys != null && rulesKeys.next())
			{
				// The outer class can read the private value field of its nested ARLimit directly.
				String llValue = asr31DataType.lowerLimit.value;
				int llIntervalType = asr31DataType.lowerLimit.intervalType;
				String ulValue = asr31DataType.upperLimit.value;
				int ulIntervalType = asr31DataType.upperLimit.intervalType;
				Long rulesKey = rulesKeys.getLong(1);
				
				// widen the limits so that the invalid value lies inside the constraint
				if (asr31DataType.integerTypeInvalidVal != null)
				{
		            // Widening only happens when the bound parses as an integer. Example: lower
		            // OPEN "0" with invalid 0 gives closed 1 > 0, so the lower bound becomes
		            // CLOSED "0". Upper CLOSED "100" with invalid 255 becomes CLOSED "255".
		            BigInteger ll = ARLimit.getClosedIntegralLowerLimit(asr31DataType.lowerLimit);
		            
					if (ll != null && ll.compareTo(asr31DataType.integerTypeInvalidVal) > 0)
					{
						llIntervalType = ARLimit.INTERVAL_CLOSED;   
						llValue = asr31DataType.integerTypeInvalidVal.toString();
					}					
					
		            BigInteger ul = ARLimit.getClosedIntegralUpperLimit(asr31DataType.upperLimit);
					if (ul != null && ul.compareTo(asr31DataType.integerTypeInvalidVal) < 0)
					{
						ulIntervalType = ARLimit.INTERVAL_CLOSED;
						ulValue = asr31DataType.integerTypeInvalidVal.toString();
					}					
				}

				Pair<String, String> ll = getIntervalData(llValue, llIntervalType);
				Pair<String, String> ul = getIntervalData(ulValue, ulIntervalType);
				addUpperAndLowerLimit(conn, ll.getFirst(), ll.getLast(), ul.getFirst(), ul.getLast(), rulesKey);
			}
		}
		return ret;
	}

	/**
	 * Turns a bound and its interval code into the text pair for CMN2_InternalConstrs. "INF",
	 * "-INF", "INFINITY" and "-INFINITY", in any letter case, give an empty value with INFINITE.
	 * Other text is kept and the code is mapped to its string, with UNKNOWN giving null.
	 * intervalBounds must be non-null because toUpperCase is called on it.
	 */
	private Pair<String,String> getIntervalData(String intervalBounds, int intervalType) {
		
		Pair<String,String> ret;
		String intervalUC = intervalBounds.toUpperCase();
		if (intervalUC.equals("INF") || intervalUC.equals("-INF") || intervalUC.equals("INFINITY") || intervalUC.equals("-INFINITY"))
			ret = new Pair<String,String>("", ARLimit.INTERVALSTR_INFINITE);
		else
		{
			final String convIntervalType;
			if (intervalType == ARLimit.INTERVAL_OPEN)
				convIntervalType = ARLimit.INTERVALSTR_OPEN;
			else if (intervalType == ARLimit.INTERVAL_CLOSED)
				convIntervalType = ARLimit.INTERVALSTR_CLOSED;
			else if (intervalType == ARLimit.INTERVAL_INFINITE)
				convIntervalType = ARLimit.INTERVALSTR_INFINITE;
			else
				convIntervalType = null;
			ret = new Pair<String,String>(intervalBounds, convIntervalType);
		}
		return ret;
	}

	/**
	 * The last argument is stored as InternalConstrs_DataConstrRule_ID; callers pass the rule's
	 * ID. A null interval type is bound as SQL NULL, while the limit texts are bound as given.
	 */
	private void addUpperAndLowerLimit(Connection conn, String ll, String llInterval, String ul, String ulInterval, long constrID) throws SQLException {
		PreparedStatement pstmntAddInternalConstr = getPreparedStatement(conn,
			"insert into CMN2_InternalConstrs " + 
			"  ( lowerLimit, lowerLimitIntervalType, upperLimit, upperLimitIntervalType," +
			"  InternalConstrs_DataConstrRule_ID) values " + " ( ?," + 
			"          ?," + 
			"                      ?," + 
			"           ?," + 
			"                      ? )");
		pstmntAddInternalConstr.setString(1, ll);
		if (llInterval == null)
			pstmntAddInternalConstr.setNull(2, Types.VARCHAR);
		else
			pstmntAddInternalConstr.setString(2, llInterval);
		pstmntAddInternalConstr.setString(3, ul);
		if (ulInterval == null)
			pstmntAddInternalConstr.setNull(4, Types.VARCHAR);
		else
			pstmntAddInternalConstr.setString(4, ulInterval);
		pstmntAddInternalConstr.setLong(5, constrID);
		
		pstmntAddInternalConstr.execute();
	}
	
	/**
	 * Returns the ID of the package with this name under the given parent, creating it if absent.
	 * A negative parentPackageId means a top-level package: the lookup requires a NULL parent, and
	 * a new row gets AUTOSAR_ArPackage_ID 1. A found package keeps its stored uuid and category.
	 * Returns -1 if the insert yields no key.
	 */
	private long getOrCreatePackage(Connection conn,
			String uuid, String packageName, String category, long parentPackageId) throws SQLException
	{
		long ret = -1;
		String query1 = "select ID from CMN2_ARPackage where shortName= ? and ARPackage_ArPackage_ID is null";
		String query2 = "select ID from CMN2_ARPackage where shortName= ? and ARPackage_ArPackage_ID = ?";
		String insert = "insert into CMN2_ARPackage "
				+ "(shortName, category, uuid, ARPackage_ArPackage_ID, AUTOSAR_ArPackage_ID) "
				+ "select ?, ?, ?, ?, ?";
		PreparedStatement pstmnt = null;
		if (parentPackageId < 0)
		{
			pstmnt = getPreparedStatement(conn, query1);
			pstmnt.setString(1, packageName);
		}
		else
		{
			pstmnt = getPreparedStatement(conn, query2);
			pstmnt.setString(1, packageName);
			pstmnt.setLong(2, parentPackageId);
		}
		PreparedStatement pstmntIns = getPreparedStatement(conn, insert);
		ResultSet rs = pstmnt.executeQuery();
		if (!rs.next())
		{
			pstmntIns.setString(1, packageName);
			if (category != null)
				pstmntIns.setString(2, category);
			else
				pstmntIns.setNull(2, Types.VARCHAR);
			if (uuid != null)
				pstmntIns.setString(3, uuid);
			else
				pstmntIns.setNull(3, Types.VARCHAR);
			if (parentPackageId < 0)
			{
				pstmntIns.setNull(4, Types.INTEGER);
				pstmntIns.setLong(5, 1);
			}
			else
			{
				pstmntIns.setLong(4, parentPackageId);
				pstmntIns.setNull(5, Types.INTEGER);
			}
			pstmntIns.execute();
			ResultSet keys = getGeneratedKeys(pstmntIns);
			if (keys != null && keys.next())
				ret = keys.getLong(1);
		}
		else 
		{
			ret = rs.getLong(1);
		}
		return ret;
	}
	
	/**
	 * Makes sure each entry of DEFAULT_BASE_TYPES exists in SWC2_AutosarDatatype, under
	 * AUTOSAR_Platform/ImplementationDataTypes. Each new entry gets its constraint, base type and
	 * SwDataDefProps rows. The returned map holds every entry's shortName with its ID, whether
	 * found or created.
	 */
	private Map<String,Long> createDefaultPlatformDataTypes(Connection conn) throws SQLException {
		
		Map<String,Long> ret = new LinkedHashMap<String,Long>();

		// The three child packages all hang under the top-level package, so its ID must be
		// resolved first.
		long pkgAUTOSARID = getOrCreatePackage(conn, "8c5125b5-478e-4866-af5c-d9d4e19bd62f", 
				"AUTOSAR_Platform", null, -1);
		long pkgDataTypesID = getOrCreatePackage(conn, "18c99ad1-31e5-443b-befc-7a8bbb19b345", 
				"ImplementationDataTypes", "STANDARD", pkgAUTOSARID); 
		long pkgBaseTypesID = getOrCreatePackage(conn, "1f05c577-8bb7-41d7-980a-f15bfe790c66", 
				"BaseTypes", "STANDARD", pkgAUTOSARID);
		long pkgDataConstrID = getOrCreatePackage(conn, "7c9fad0d-72bd-40ae-b279-bcc1000d1962", 
				"DataConstrs", "STANDARD", pkgAUTOSARID);

		Statement stmntTemp = getStatement(conn);
		ResultSet rs = null;

		// New types start one above the highest source datatype ID, so they cannot clash with
		// transferred types that keep their own IDs. Example: max 523 gives 524, 525 and so on. An
		// empty table still returns one row with a NULL max, read as 0, so numbering then starts
		// at 1; 10000 applies only if no row is returned.
		rs = stmntTemp.executeQuery("select max(ID) from SWC_Datatype");
		long nextDatatypeID = 10000;
		if (rs.next())
			nextDatatypeID = rs.getLong(1)+1;

		PreparedStatement pstmntAdd =
			getPreparedStatement(conn, getPlatformTypesInsertionStatement());
		
        PreparedStatement pstmtCheck = getPreparedStatement(conn, 
        "select ID from SWC2_AutosarDatatype where shortName = ?");

		PreparedStatement pstmntAddDataConstr = getPreparedStatement(conn,
		"insert into CMN2_DataConstr " + 
		"  ( uuid, shortName, ARPackage_DataConstr_ID ) values " + " ( ?," + 
		"     ?," + "        ? )");

		PreparedStatement pstmntAddConstrRule = getPreparedStatement(conn,
			"insert into CMN2_DataConstrRule " + "  ( DataConstrRule_DataConstr_ID ) values "
				+ " ( ? )");

		PreparedStatement pstmntAddBaseType = getPreparedStatement(conn,
			"insert into CMN2_SwBaseType " +
				"  ( uuid, shortName, baseTypeEncoding, " +
				" ARPackage_SwBaseType_ID, baseTypeSize, category)" +
				" values " +
				" ( ?," +
				"    ?," +
				"         ?," +
				"                 ?," +
				"                       ?," +
				"            'FIXED_LENGTH' )");

		PreparedStatement pstmntAddSwDataDefProps = getPreparedStatement(conn,
			"insert into CMN2_SwDataDefProps " + 
			"  ( SwDataDefProps_BaseType_ID, " +
			"SwDataDefProps_DataConstr_ID, " +			
			"SwDataDefProps_AutosarDataType_ID," +
			" SwDataDefProps_ImplementationDataType_ID)" +
			" values " +
			" ( ?," + 
			"                          ?," +
			"                            ? ," +
			"                                ?)");

		for (DefaultBaseDataType dbdt : DEFAULT_BASE_TYPES)
		{
			// The check matches any row with that shortName in any package; a match reuses that ID
			// and creates nothing else.
			pstmtCheck.setString(1, dbdt.shortName);
			pstmtCheck.execute();
			rs = pstmtCheck.getResultSet();
			if (!rs.next())
			{
			    pstmntAdd.setLong(1, nextDatatypeID);
			    // Entries that refer to another platform type (boolean) become TYPE_REFERENCE; the
			    // rest are VALUE.
			    String category = dbdt.implDataType != null ? Datatype.CATEGORY_TYPE_REFERENCE : "VALUE"; 
			    pstmntAdd.setString(2, category);
			    pstmntAdd.setString(3, dbdt.uuidDataType);
			    pstmntAdd.setString(4, dbdt.shortName);
			    pstmntAdd.setLong(5, pkgDataTypesID);
			    pstmntAdd.execute();
			    
			    // Put into the map right away, so later entries that name this one through
			    // implDataType can find it.
			    ret.put(dbdt.shortName, new Long(nextDatatypeID));
			    invokeCustomDataTypeOperation(conn, nextDatatypeID, dbdt);
			    
			    long dataConstrID = -1;
			    if (dbdt.uuidDataConstr != null)
			    {
			        pstmntAddDataConstr.setString(1, dbdt.uuidDataConstr);
			        pstmntAddDataConstr.setString(2, dbdt.shortName);
			        pstmntAddDataConstr.setLong(3, pkgDataConstrID);
			        pstmntAddDataConstr.execute();

			        ResultSet rsDataConstrs = getGeneratedKeys(pstmntAddDataConstr);
			        if (rsDataConstrs.next())
			        	dataConstrID = rsDataConstrs.getLong(1);

			        long ruleId = -1;
			        pstmntAddConstrRule.setLong(1, dataConstrID);
			        pstmntAddConstrRule.execute();

			        ResultSet rsDataConstrsRule = getGeneratedKeys(pstmntAddConstrRule);
			        if (rsDataConstrsRule.next())
			        	ruleId = rsDataConstrsRule.getLong(1);
			        
			        String lowerLimit =  dbdt.lowerLimit == null ? ARLimit.INTERVALSTR_INFINITE : dbdt.lowerLimit.toString();
			        String upperLimit =  dbdt.upperLimit == null ? ARLimit.INTERVALSTR_INFINITE : dbdt.upperLimit.toString();
			        // ruleId stays -1 when the rule insert returns no key, and -1 is then written
			        // as the rule reference.
			        addUpperAndLowerLimit(conn, lowerLimit, dbdt.lowerLimitType, upperLimit, dbdt.upperLimitType, ruleId);
			    }

			    long baseTypeID = -1;
			    if (dbdt.uuidBaseType != null)
			    {
			        pstmntAddBaseType.setString(1, dbdt.uuidBaseType);
			        pstmntAddBaseType.setString(2, dbdt.shortName);
			        pstmntAddBaseType.setString(3, dbdt.encoding);
			        pstmntAddBaseType.setLong(4, pkgBaseTypesID);
			        pstmntAddBaseType.setLong(5, dbdt.bitsize);
			        pstmntAddBaseType.execute();

			        ResultSet rsBase = getGeneratedKeys(pstmntAddBaseType);
			        if (rsBase.next())
			        	baseTypeID = rsBase.getLong(1);
			    }			    
			    
			    // Insert row in swdatadefprops				    
			    long implDatatypeID = -1;
			    // Entries without implDataType look up a null key, which a LinkedHashMap simply
			    // reports as absent, so the column is written as NULL.
			    if (ret.containsKey(dbdt.implDataType))
			        implDatatypeID = ret.get(dbdt.implDataType).longValue();

			    // Any of the three references left at -1 is written as SQL NULL rather than -1.
			    if (baseTypeID >= 0)
			        pstmntAddSwDataDefProps.setLong(1, baseTypeID);
			    else
			        pstmntAddSwDataDefProps.setNull(1, Types.INTEGER);
			    if (dataConstrID >= 0)
			        pstmntAddSwDataDefProps.setLong(2, dataConstrID);
			    else
			        pstmntAddSwDataDefProps.setNull(2, Types.INTEGER);
			    pstmntAddSwDataDefProps.setLong(3, nextDatatypeID);
			    if (implDatatypeID >= 0)
			        pstmntAddSwDataDefProps.setLong(4, implDatatypeID);
			    else
			        pstmntAddSwDataDefProps.setNull(4, Types.INTEGER);
			    pstmntAddSwDataDefProps.execute();
			    
			    // Advanced only when a type is created, so new IDs stay consecutive.
			    nextDatatypeID++;
			    
			}
			else
				ret.put(dbdt.shortName, new Long(rs.getLong(1)));
		}
		
		return ret;
	}

     /**
     * Marks a newly created platform type with the TypeEmitter custom attribute.
     * May be overridden by derived classes.
     */
    protected void invokeCustomDataTypeOperation(Connection conn, long dataTypeId, DefaultBaseDataType dbdt)
        throws SQLException 
    {
        // The ID is appended as a numeric literal; the row ties attribute TypeEmitter with value
        // BSW to class ImplementationDataType and that ID.
        StringBuilder query = new StringBuilder("insert into MAN_CustomAttributes ");
        query.append("( class,  class_ID, name,  value) values ");  
        query.append("( 'ImplementationDataType', ");
   	    query.append(dataTypeId);
        query.append(", 'TypeEmitter', 'BSW')");
   	    Statement stmnt = getStatement(conn);
   	    stmnt.execute(query.toString());
    }
	
    /**
     * An override must keep the same five parameters in the same order, because
     * createDefaultPlatformDataTypes binds them by position.
     */
    protected String getPlatformTypesInsertionStatement() { return PLATFORM_TYPES_INSERTION_STATEMENT; } 

	/**
	 * Reads every SWC_Datatype row, joined with its lower and upper SWC_ARLimit, its BaseDataType
	 * custom attribute and an IntegerLiteral invalid value. All joins are left joins, so a type
	 * without these still appears with nulls. If the joins return several rows for one ID, put
	 * keeps the last. The map keeps query order, which sets the transfer order.
	 */
	protected Map<Long, Datatype> getAR30Datatypes(Connection conn) throws SQLException {

		Map<Long,Datatype> ret = new LinkedHashMap<Long,Datatype>();

		Statement stmnt = getStatement(conn);
	    String queryDTypePlusLimits = "select d.ID, d.Datatype_Type, d.shortName, d.uuid, d.ARPackage_Datatype_ID, d.numberOfBits, d.encoding, " +
	                         "ll.value, ll.intervalType, ul.value, ul.intervalType, d.maxNumberOfChars, ca.value, valSpec.value from SWC_Datatype d " + 
	                         "left join SWC_ARLimit ll on ll.ARLimit_RangeOfLowerLimit_ID = d.ID " +
	                         "left join SWC_ARLimit ul on ul.ARLimit_RangeOfUpperLimit_ID = d.ID " +
	                         "left join System.MAN_CustomAttributes ca on ca.class = d.Datatype_Type and ca.class_ID = d.ID and ca.name = 'BaseDataType'" +
	                         "left join CMN_SwDataDefProps swddp on swddp.SwDataDefProps_PrimitiveType_ID = d.ID " +
	                         "left join SWC_ValueSpecification valSpec on valSpec.PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID = swddp.ID and valSpec.ValueSpecification_Type = 'IntegerLiteral'"
	                          ;

		ResultSet rs = stmnt.executeQuery(queryDTypePlusLimits);
		while(rs.next())
		{
		    long maxNumberOfChars = -1;
		    // Column 12 is maxNumberOfChars; -1 stands for NULL.
		    Long tmp = safeGetLong(rs, 12);
		    if (tmp != null)
		    	maxNumberOfChars = tmp.longValue();
			// Columns 8 and 9 form the lower limit, 10 and 11 the upper, 13 is the BaseDataType
			// value and 14 the invalid value.
			Datatype dt = new Datatype(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getLong(6),
			        rs.getString(7), getLimit(rs.getObject(8), rs.getObject(9)), 
			        getLimit(rs.getObject(10), rs.getObject(11)), maxNumberOfChars, 
			        rs.getString(13), safeGetLong(rs, 14));
			ret.put(new Long(dt.ID), dt);
		}
		
		return ret;
	}

    /**
     * Builds a limit only when the value column came back as a String; any other object or null
     * gives null, which callers read as "no limit". Example: ("5", null) gives UNKNOWN, which is
     * never shifted and is written with a NULL interval type.
     */
    protected ARLimit getLimit(Object limit, Object limitType) {
        if (limit instanceof String)
        {
            int type = ARLimit.INTERVAL_UNKNOWN;
            if (limitType instanceof String)
            {
                String limitTypeString = (String)limitType;
                if (limitTypeString.equals(ARLimit.INTERVALSTR_OPEN))
                    type = ARLimit.INTERVAL_OPEN;
                else if (limitTypeString.equals(ARLimit.INTERVALSTR_CLOSED))
                    type = ARLimit.INTERVAL_CLOSED;
                else if (limitTypeString.equals(ARLimit.INTERVALSTR_INFINITE))
                    type = ARLimit.INTERVAL_INFINITE;
            }
            return new ARLimit((String)limit, type);
        }
        return null;
    }
}
