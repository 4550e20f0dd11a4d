-- Data definition properties keep their IDs; the primitive type becomes the data type.
#QueryInsert
@SrcQuery=select ID, swCalibrationAccess, swImplPolicy, SwDataDefProps_CompuMethod_ID, SwDataDefProps_PrimitiveType_ID
  from CMN_SwDataDefProps
@TgtTable=CMN2_SwDataDefProps
@TgtAttrs=ID, swCalibrationAccess, swImplPolicy, SwDataDefProps_CompuMethod_ID, SwDataDefProps_AutosarDataType_ID
#DirectInsert
@SrcTable=SWC_ConstantSpecification
@SrcAttrs=ID, shortName, ARPackage_ConstantSpecification_ID
@TgtTable=CMN2_ConstantSpecification
@TgtAttrs=ID, shortName, ARPackage_ConstantSpecification_ID
#CustomInsert
@InsertClass=custom.ar32To40.DataTypesWriter
#CustomInsert
@InsertClass=custom.ar32To40.ValueSpecificationWriter
