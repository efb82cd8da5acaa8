// Stand-in for the maker's dravedor.erp.gotmodel.datatype.DravedorDataType: the data types of GOT fields, by their XML type name.
package dravedor.erp.gotmodel.datatype;

public enum DravedorDataType {
	TypeString("String"), TypeLong("Long"), TypeDecimal("Decimal"), TypeDate("Date"), TypeTime("Time"),
	TypeDateTime("DateTime"), TypeBoolean("Boolean"), TypeEnum("Enum"), TypeComponent("Component"),
	TypeBlob("Blob"), TypeClob("Clob");

	private final String value;

	DravedorDataType(String value) {
		this.value = value;
	}

	/**
	 * The XML type name, e.g. "String".
	 */
	public String getValue() {
		return value;
	}

	/**
	 * The data type of an XML type name; null if there is none.
	 */
	public static DravedorDataType getEnum(String value) {
		for (DravedorDataType dataType : values())
			if (dataType.value.equals(value))
				return dataType;
		return null;
	}
}
