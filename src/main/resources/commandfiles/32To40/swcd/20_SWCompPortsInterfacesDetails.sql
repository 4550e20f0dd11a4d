-- Queued receiver com specs lose their data filter.
#GenerateOpStatus
@OpStatus=QUEUED_RX_COMSPEC_WITH_DATA_FILTER
@CheckQuery=select p.shortName from SWC_PortPrototype p, SWC_ComSpec c
  where c.PortPrototype_ComSpec_ID = p.ID and p.PortPrototype_Type = 'RPortPrototype'
  and c.ComSpec_Type = 'QueuedReceiverComSpec' and c.ComSpec_DataFilter_ID is not null
-- Data elements that can be invalidated get no invalidation policy.
#GenerateOpStatus
@OpStatus=NO_INVALIDATION_POLICY_FOR_DATA_ELEMENT
@CheckQuery=select d.shortName, i.shortName from SWC_DataElementPrototype d, SWC_PortInterface i
  where d.PortInterface_DataElement_ID = i.ID and d.canInvalidate = 1
