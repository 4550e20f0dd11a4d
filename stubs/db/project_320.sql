-- Stand-in project database of model 3.2.0: the 3.1.4 sample turned into the 3.2.0 columns, the
-- encoding split into encoding_Enum and encoding_String, the value into value_Float,
-- value_Integer, value_Boolean and value_String. Load it after the 3.1.4 sample:
-- cat stubs/db/project_314.sql stubs/db/project_320.sql | sqlite3 old.tdb
alter table SWC_Datatype add column encoding_Enum text;
alter table SWC_Datatype add column encoding_String text;
update SWC_Datatype set encoding_Enum = encoding where Datatype_Type = 'RealType';
update SWC_Datatype set encoding_String = encoding where Datatype_Type <> 'RealType';
alter table SWC_Datatype drop column encoding;

alter table SWC_ValueSpecification add column value_Float real;
alter table SWC_ValueSpecification add column value_Integer integer;
alter table SWC_ValueSpecification add column value_Boolean integer;
alter table SWC_ValueSpecification add column value_String text;
update SWC_ValueSpecification set value_Boolean = value where ValueSpecification_Type = 'BooleanLiteral';
update SWC_ValueSpecification set value_Float = value where typeof(value) = 'real';
update SWC_ValueSpecification set value_Integer = value
  where typeof(value) = 'integer' and ValueSpecification_Type <> 'BooleanLiteral';
update SWC_ValueSpecification set value_String = value where typeof(value) = 'text';
alter table SWC_ValueSpecification drop column value;
