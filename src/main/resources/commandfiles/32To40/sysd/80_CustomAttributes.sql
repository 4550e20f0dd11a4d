#DirectInsert
@SrcTable=System.MAN_CustomAttributes
@SrcAttrs=class, class_ID, name, value
@TgtTable=MAN_CustomAttributes
@TgtAttrs=class, class_ID, name, value
