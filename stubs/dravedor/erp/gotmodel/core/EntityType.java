// Stand-in for the maker's dravedor.erp.gotmodel.core.EntityType: the kinds of GOT entity, named exactly as the root element of their XML.
package dravedor.erp.gotmodel.core;

public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Report, Class
}
