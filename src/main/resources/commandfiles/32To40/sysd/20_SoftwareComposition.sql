-- Service connector prototypes are not converted.
#GenerateOpStatus
@OpStatus=SKIP_SERVICE_CONN_PROTOTYPE
@CheckQuery=select shortName from SWC_ConnectorPrototype where ConnectorPrototype_Type = 'ServiceConnectorPrototype'
