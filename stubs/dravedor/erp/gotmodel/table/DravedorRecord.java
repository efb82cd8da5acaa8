// Stand-in for the maker's dravedor.erp.gotmodel.table.DravedorRecord: the base class that generated Base<Table> classes name (only its name is used).
package dravedor.erp.gotmodel.table;

public class DravedorRecord {
}
