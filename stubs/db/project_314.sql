-- Stand-in project database of model 3.1.4: the source tables that the upgrade reads, with sample
-- rows that reach every writer and warning. Load it with: sqlite3 old.tdb < stubs/db/project_314.sql
create table MAN_CustomAttributes (ID integer primary key, class text, class_ID integer, name text, value text);
create table CMN_ARPackage (ID integer primary key, shortName text, uuid text, ARPackage_ArPackage_ID integer);
create table CMN_CompuMethod (ID integer primary key, shortName text, category text, ARPackage_CompuMethod_ID integer);
create table SWC_ConstantSpecification (ID integer primary key, shortName text, ARPackage_ConstantSpecification_ID integer);
create table SWC_PortInterface (ID integer primary key, PortInterface_Type text, shortName text, ARPackage_PortInterface_ID integer);
create table SWC_ModeDeclarationGroupPrototype (ID integer primary key, shortName text, PortInterface_ModeGroup_ID integer);
create table SWC_DataElementPrototype (ID integer primary key, shortName text, canInvalidate integer, PortInterface_DataElement_ID integer);
create table SWC_PortPrototype (ID integer primary key, PortPrototype_Type text, shortName text);
create table SWC_ComSpec (ID integer primary key, ComSpec_Type text, ComSpec_DataFilter_ID integer, PortPrototype_ComSpec_ID integer);
create table SWC_ConnectorPrototype (ID integer primary key, ConnectorPrototype_Type text, shortName text);
create table SWC_Datatype (ID integer primary key, Datatype_Type text, shortName text, uuid text, ARPackage_Datatype_ID integer,
  numberOfBits integer, encoding text, maxNumberOfChars integer);
create table SWC_ARLimit (ID integer primary key, value text, intervalType text, ARLimit_RangeOfLowerLimit_ID integer, ARLimit_RangeOfUpperLimit_ID integer);
create table CMN_SwDataDefProps (ID integer primary key, swCalibrationAccess text, swImplPolicy text, SwDataDefProps_PrimitiveType_ID integer,
  SwDataDefProps_CompuMethod_ID integer);
create table SWC_ValueSpecification (ID integer primary key, ValueSpecification_Type text, category text, shortName text,
  ArraySpecification_Element_ID integer, ValueSpecification_ConstantSpecification_ID integer, RecordSpecification_Element_ID integer,
  ConstantReference_Constant_ID integer, PrimitiveSpecification_SwDataDefPropsOfInvalidValue_ID integer, value);
create table SWC_RecordElement (ID integer primary key, category text, shortName text, uuid text, RecordType_Element_ID integer, RecordElement_Type_ID integer);
create table SWC_ArrayElement (ID integer primary key, category text, shortName text, uuid text, maxNumberOfElements integer,
  ArrayElement_ArrayType_ID integer, ArrayElement_Type_ID integer);
create table SYS_AbstractSignal (ID integer primary key, AbstractSignal_Type text, shortName text, SystemSignal_DataType_ID integer, SystemSignal_InitValue_ID integer);
create table SYS_ISignal (ID integer primary key, shortName text, ISignal_SystemSignal_ID integer);
create table SYS_System (ID integer primary key, shortName text);
create table SYS_CommunicationCluster (ID integer primary key, CommunicationCluster_Type text, shortName text, nmBusLoadReductionEnabled integer);
create table REF_System_communicationCluster (ID integer, System_CommunicationCluster_ID integer);
create table SYS_PhysicalChannel (ID integer primary key, CommunicationCluster_PhysicalChannel_ID integer);
create table SYS_CommunicationConnector (ID integer primary key, EcuInstance_Connector_ID integer, CommunicationConnector_Channel_ID integer);
create table SYS_Frame (ID integer primary key, shortName text, substitutionType text);
create table SYS_FrameTriggering (ID integer primary key, FrameTriggering_Frame_ID integer, PhysicalChannel_FrameTriggering_ID integer);
create table REF_SubstitutionFrame_substitutedFrame (ID integer, SubstitutionFrame_SubstitutedFrame_ID integer);
create table SYS_MultiplexedPart (ID integer primary key, MultiplexedPart_Type text, selectorFieldCode integer, segmentLength integer,
  segmentPosition integer, segmentByteOrder text, MultiplexedIPdu_DynamicPart_ID integer);

insert into CMN_ARPackage values (1, 'Types', 'u-types', null), (2, 'Interfaces', 'u-ifs', null), (3, 'Sub', 'u-sub', 2);
insert into CMN_CompuMethod values (1, 'CM_Identical', 'IDENTICAL', 1), (2, 'CM_Linear', 'LINEAR', 1);
insert into SWC_ConstantSpecification values (1, 'C1', 1), (2, 'C2', 1), (3, 'C3', 1), (4, 'C4', 1), (5, 'C5', 1), (6, 'C6', 1), (7, 'C7', 1), (8, 'C8', 1);

-- one case for each warning
insert into SWC_PortInterface values (1, 'SenderReceiverInterface', 'SrIf', 3), (2, 'ClientServerInterface', 'CsIf', 2);
insert into SWC_ModeDeclarationGroupPrototype values (1, 'Modes', 1), (2, 'CsModes', 2);
insert into SWC_DataElementPrototype values (1, 'Speed', 1, 1), (2, 'Plain', 0, 1);
insert into SWC_PortPrototype values (1, 'RPortPrototype', 'RxQueued'), (2, 'RPortPrototype', 'RxPlain'), (3, 'PPortPrototype', 'TxQueued');
insert into SWC_ComSpec values (1, 'QueuedReceiverComSpec', 1, 1), (2, 'QueuedReceiverComSpec', null, 2), (3, 'QueuedSenderComSpec', 2, 3);
insert into SWC_ConnectorPrototype values (1, 'ServiceConnectorPrototype', 'SvcConn'), (2, 'AssemblyConnectorPrototype', 'AsmConn');

-- datatypes of every kind
insert into SWC_Datatype values
  (10, 'IntegerType', 'UInt8Range', 'u10', 1, null, null, null),
  (11, 'IntegerType', 'WithInvalid', 'u11', 1, null, null, null),
  (12, 'IntegerType', 'Wide', 'u12', 1, null, null, null),
  (13, 'IntegerType', 'Signed', 'u13', 1, null, null, null),
  (14, 'IntegerType', 'NoLimits', 'u14', 1, null, null, null),
  (15, 'IntegerType', 'FibexType', 'u15', 1, null, null, null),
  (16, 'RealType', 'Single', 'u16', 1, null, 'SINGLE', null),
  (17, 'RealType', 'Double', 'u17', 1, null, 'DOUBLE', null),
  (18, 'BooleanType', 'Flag', 'u18', 1, null, null, null),
  (19, 'CharType', 'Char16', 'u19', 1, null, 'UTF-16', null),
  (20, 'CharType', 'Char8', 'u20', 1, null, 'ISO-8859-1', null),
  (21, 'OpaqueType', 'Opaque12', 'u21', 1, 12, null, null),
  (22, 'StringType', 'Text', 'u22', 1, null, null, 20),
  (23, 'ArrayType', 'U8Array', 'u23', 1, null, null, null),
  (24, 'RecordType', 'Rec', 'u24', 1, null, null, null);
insert into SWC_ARLimit values
  (1, '0', 'CLOSED', 10, null), (2, '100', 'CLOSED', null, 10),
  (3, '0', 'CLOSED', 11, null), (4, '100', 'CLOSED', null, 11),
  (5, '0', 'CLOSED', 12, null), (6, '1000', 'CLOSED', null, 12),
  (7, '-200', 'CLOSED', 13, null), (8, '200', 'CLOSED', null, 13),
  (9, '0', 'CLOSED', 15, null), (10, '10', 'CLOSED', null, 15),
  (11, '-INF', 'INFINITE', 17, null), (12, '1.5', 'CLOSED', null, 17);
insert into CMN_SwDataDefProps values (1, 'READ-ONLY', 'STANDARD', 10, 1), (2, 'READ-WRITE', 'STANDARD', 11, 2), (3, null, null, 21, null);
insert into SWC_RecordElement values (1, null, 'a', 'ur1', 24, 10), (2, null, 'b', 'ur2', 24, 17);
insert into SWC_ArrayElement values (1, null, 'elem', 'ua1', 4, 23, 10);

-- value specifications: invalid values, each literal kind, array, record, constant reference, signal init values
insert into SWC_ValueSpecification values
  (1, 'IntegerLiteral', null, 'InvalidWithInvalid', null, null, null, null, 2, -1),
  (2, 'IntegerLiteral', null, 'InvalidU8', null, null, null, null, 1, 255),
  (3, 'IntegerLiteral', null, 'C1Value', null, 1, null, null, null, '0x1F'),
  (4, 'RealLiteral', null, 'C2Value', null, 2, null, null, null, 2.5),
  (5, 'BooleanLiteral', null, 'C3Value', null, 3, null, null, null, 1),
  (6, 'OpaqueLiteral', null, 'C4Value', null, 4, null, null, null, '12:00:ff'),
  (7, 'CharLiteral', null, 'C5Value', null, 5, null, null, null, 65),
  (8, 'StringLiteral', null, 'C6Value', null, 6, null, null, null, 'hello'),
  (9, 'ArraySpecification', 'ARRAY', 'C7Value', null, 7, null, null, null, null),
  (10, 'IntegerLiteral', null, 'C7Elem', 9, null, null, null, null, 3),
  (11, 'RecordSpecification', 'STRUCTURE', 'C8Value', null, 8, null, null, null, null),
  (12, 'IntegerLiteral', null, 'C8Elem', null, null, 11, null, null, '010'),
  (13, 'ConstantReference', null, 'RefC1', null, null, null, 1, null, null),
  (14, 'IntegerLiteral', null, 'SpeedInit', null, null, null, null, null, '0x0A'),
  (15, 'OpaqueLiteral', null, 'RawInvalid', null, null, null, null, 3, '0f:ff'),
  (16, 'ConstantReference', null, 'RefInit', null, null, null, 1, null, null);

-- signals: init and invalid values, and the string attributes
insert into SYS_AbstractSignal values (1, 'SystemSignal', 'SysSpeed', 10, 14), (2, 'SystemSignal', 'SysRaw', 21, null),
  (3, 'SystemSignal', 'SysRef', 11, 16), (4, 'SystemSignal', 'SysBytes', 12, null);
insert into SYS_ISignal values (1, 'Speed', 1), (2, 'Raw', 2), (3, 'Ref', 3), (4, 'Bytes', 4);

-- clusters: C1-C2-C3 coupled through shared ECUs with equal parameters, C4-C5 with unequal ones,
-- F1-F2 coupled, F3 alone without attributes, a LIN cluster
insert into SYS_System values (1, 'Sys1');
insert into SYS_CommunicationCluster values (1, 'CanCluster', 'C1', 1), (2, 'CanCluster', 'C2', 1), (3, 'CanCluster', 'C3', 1),
  (4, 'CanCluster', 'C4', 0), (5, 'CanCluster', 'C5', 1), (6, 'FlexrayCluster', 'F1', null), (7, 'FlexrayCluster', 'F2', null),
  (8, 'FlexrayCluster', 'F3', null), (9, 'LinCluster', 'L1', null);
insert into REF_System_communicationCluster values (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 7), (1, 8), (1, 9);
insert into SYS_PhysicalChannel values (1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6), (7, 7), (8, 8), (9, 9);
insert into SYS_CommunicationConnector values (1, 100, 1), (2, 100, 2), (3, 101, 2), (4, 101, 3), (5, 102, 4), (6, 102, 5),
  (7, 103, 6), (8, 103, 7), (9, 104, 8);

-- frames: one on CAN and FlexRay, LIN unconditional, event-triggered and sporadic frames
insert into SYS_Frame values (1, 'CanFrm', null), (2, 'SharedFrm', null), (3, 'U1', null), (4, 'U2', null), (5, 'U3', null),
  (6, 'E1', 'EVENTTRIGGERED'), (7, 'S1', 'SPORADIC');
insert into SYS_FrameTriggering values (1, 1, 1), (2, 2, 1), (3, 2, 6), (4, 3, 9), (5, 4, 9), (6, 5, 9), (7, 6, 9), (8, 7, 9);
insert into REF_SubstitutionFrame_substitutedFrame values (6, 3), (6, 4), (6, 5), (7, 3), (7, 4);

-- multiplexed PDUs: 500 repeats the same position under both selector codes, 600 differs
insert into SYS_MultiplexedPart values (501, 'DynamicPart', 0, 8, 0, 'MOST-SIGNIFICANT-BYTE-LAST', 500),
  (502, 'DynamicPart', 1, 8, 0, 'MOST-SIGNIFICANT-BYTE-LAST', 500),
  (601, 'DynamicPart', 0, 8, 0, 'MOST-SIGNIFICANT-BYTE-LAST', 600),
  (602, 'DynamicPart', 1, 16, 8, 'MOST-SIGNIFICANT-BYTE-LAST', 600);

insert into MAN_CustomAttributes values
  (1, 'IntegerType', 15, 'BaseDataType', 'SInt32'),
  (2, 'SystemSignal', 4, 'InitialValueString', '0x0102'),
  (3, 'SystemSignal', 4, 'InvalidValueString', '0xFFFF'),
  (4, 'SubstitutionFrame', 6, 'substitutedFrames', 'U3, U1'),
  (5, 'SubstitutionFrame', 7, 'substitutedFrames', 'U2, U1'),
  (6, 'CanCluster', 1, 'CanNmImmediateRestartEnabled', '1'),
  (7, 'CanCluster', 2, 'CanNmImmediateRestartEnabled', '1'),
  (8, 'CanCluster', 3, 'CanNmImmediateRestartEnabled', '1'),
  (9, 'CanCluster', 4, 'CanNmImmediateRestartEnabled', '0'),
  (10, 'CanCluster', 5, 'CanNmImmediateRestartEnabled', '1'),
  (11, 'FlexrayCluster', 6, 'FrNmControlBitVectorEnabled', '1'),
  (12, 'FlexrayCluster', 6, 'FrNmPduScheduleVariant', 'SCHEDULE_VARIANT_2'),
  (13, 'FlexrayCluster', 6, 'FrNmNmDataDisabled', '0'),
  (14, 'FlexrayCluster', 7, 'FrNmControlBitVectorEnabled', '1'),
  (15, 'FlexrayCluster', 7, 'FrNmPduScheduleVariant', 'SCHEDULE_VARIANT_2'),
  (16, 'FlexrayCluster', 7, 'FrNmNmDataDisabled', '0');
