// Stand-in for the maker's info.dravedor.got.GOTDataType: the data type of a table column, named as the GOT field types.
package info.dravedor.got;

public enum GOTDataType {
	String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Component, Blob, Clob
}
