#DirectInsert
@SrcTable=CMN_CompuMethod
@SrcAttrs=ID, shortName, category, ARPackage_CompuMethod_ID
@TgtTable=CMN2_CompuMethod
@TgtAttrs=ID, shortName, category, ARPackage_CompuMethod_ID
