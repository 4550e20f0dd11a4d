-- Packages keep their IDs; top-level ones hang off the AUTOSAR root, row 1.
#QueryInsert
@SrcQuery=select ID, shortName, uuid, ARPackage_ArPackage_ID,
  case when ARPackage_ArPackage_ID is null then 1 end
  from CMN_ARPackage
@TgtTable=CMN2_ARPackage
@TgtAttrs=ID, shortName, uuid, ARPackage_ArPackage_ID, AUTOSAR_ArPackage_ID
