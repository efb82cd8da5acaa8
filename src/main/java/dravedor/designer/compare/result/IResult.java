/*
 * Result-type codes 1 to 4, stored in the resultType field of each result class.
 */
package dravedor.designer.compare.result;

public interface IResult {
	int ResultType_Add=1;
	int ResultType_Delete=2;
	int ResultType_Update=3;
	int ResultType_ParentChange=4;
}
