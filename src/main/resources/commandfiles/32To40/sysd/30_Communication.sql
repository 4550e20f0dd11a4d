#DirectInsert
@SrcTable=SYS_ISignal
@SrcAttrs=ID, shortName
@TgtTable=SYS2_ISignal
@TgtAttrs=ID, shortName
#CustomInsert
@InsertClass=custom.ar32To40.SignalInvalidValueInitValueWriter
#ConvertStringToDouble
@TgtTable=CMN2_ValueSpecification
@TgtField=value_Numerical
-- One row per frame and cluster type it is triggered on. The first keeps the frame's ID, the
-- others get new IDs above every frame ID.
#SQLFile
@Queries=insert into [tmp:FrameCommClstTypeMap] (ID_Frame, CommunicationCluster_Type)
  select distinct t.FrameTriggering_Frame_ID, c.CommunicationCluster_Type
  from SYS_FrameTriggering t, SYS_PhysicalChannel ch, SYS_CommunicationCluster c
  where t.PhysicalChannel_FrameTriggering_ID = ch.ID and ch.CommunicationCluster_PhysicalChannel_ID = c.ID
  order by 1, 2;
  update [tmp:FrameCommClstTypeMap] set ID_V2Frame = case
  when rowid in (select min(rowid) from [tmp:FrameCommClstTypeMap] group by ID_Frame) then ID_Frame
  else (select max(ID) from SYS_Frame) + rowid end
#QueryInsert
@SrcQuery=select m.ID_V2Frame,
  case m.CommunicationCluster_Type
  when 'LinCluster' then case f.substitutionType when 'EVENTTRIGGERED' then 'LinEventTriggeredFrame'
  when 'SPORADIC' then 'LinSporadicFrame' else 'LinUnconditionalFrame' end
  when 'CanCluster' then 'CanFrame' else 'FlexrayFrame' end,
  f.shortName
  from SYS_Frame f, [tmp:FrameCommClstTypeMap] m where m.ID_Frame = f.ID
@TgtTable=SYS2_Frame
@TgtAttrs=ID, Frame_Type, shortName
#CustomInsert
@InsertClass=custom.LinSporadicEventTriggeredOrderWriter
-- One dynamic part per multiplexed PDU, one segment position per dynamic part alternative.
#QueryInsert
@SrcQuery=select distinct MultiplexedIPdu_DynamicPart_ID, 'DynamicPart' from SYS_MultiplexedPart
  where MultiplexedIPdu_DynamicPart_ID is not null
@TgtTable=SYS2_MultiplexedPart
@TgtAttrs=ID, MultiplexedPart_Type
#QueryInsert
@SrcQuery=select ID, segmentLength, segmentPosition, segmentByteOrder, MultiplexedIPdu_DynamicPart_ID
  from SYS_MultiplexedPart where MultiplexedIPdu_DynamicPart_ID is not null
@TgtTable=SYS2_SegmentPosition
@TgtAttrs=ID, segmentLength, segmentPosition, segmentByteOrder, SegmentPosition_MultiplexedPart_ID
#QueryInsert
@SrcQuery=select 'SegmentPosition', ID, 'selectorFieldCode', selectorFieldCode
  from SYS_MultiplexedPart where MultiplexedIPdu_DynamicPart_ID is not null
@TgtTable=MAN_CustomAttributes
@TgtAttrs=class, class_ID, name, value
#CustomInsert
@InsertClass=custom.MUXDynamicSegmentPositionNormalizer
