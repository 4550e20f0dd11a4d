-- Mode groups of sender-receiver interfaces are not converted.
#GenerateOpStatus
@OpStatus=SKIP_MDGP_OF_SR_INTERFACE
@CheckQuery=with recursive pkgPath(ID, path, parentID) as (
  select ID, '/' || shortName, ARPackage_ArPackage_ID from CMN_ARPackage
  union all
  select pkgPath.ID, '/' || pkg.shortName || pkgPath.path, pkg.ARPackage_ArPackage_ID
  from pkgPath, CMN_ARPackage pkg where pkg.ID = pkgPath.parentID)
  select pkgPath.path || '/' || i.shortName, m.shortName
  from SWC_PortInterface i, SWC_ModeDeclarationGroupPrototype m, pkgPath
  where m.PortInterface_ModeGroup_ID = i.ID and i.PortInterface_Type = 'SenderReceiverInterface'
  and pkgPath.ID = i.ARPackage_PortInterface_ID and pkgPath.parentID is null
