-- Each system gets a network management configuration, each CAN and FlexRay cluster an Nm cluster; both keep their IDs.
#DirectInsert
@SrcTable=SYS_System
@SrcAttrs=ID, shortName
@TgtTable=SYS2_NmConfig
@TgtAttrs=ID, shortName
#QueryInsert
@SrcQuery=select c.ID, case c.CommunicationCluster_Type when 'CanCluster' then 'CanNmCluster' else 'FlexrayNmCluster' end,
  c.shortName, r.ID
  from SYS_CommunicationCluster c, REF_System_communicationCluster r
  where r.System_CommunicationCluster_ID = c.ID and c.CommunicationCluster_Type in ('CanCluster', 'FlexrayCluster')
@TgtTable=SYS2_NmCluster
@TgtAttrs=ID, NmCluster_Type, shortName, NmCluster_NmConfig_ID
#CustomInsert
@InsertClass=custom.ClusterCouplingWriter
