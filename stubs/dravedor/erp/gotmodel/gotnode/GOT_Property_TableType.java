// Stand-in for the maker's dravedor.erp.gotmodel.gotnode.GOT_Property_TableType: values of a Table's TableType property (only SingleParm is used).
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_TableType {
	SingleParm
}
