// Stand-in for the maker's dravedor.erp.framework.exception.ERPExceptionType: the kinds of ERPException.
package dravedor.erp.framework.exception;

/**
 * 异常类型：WARN为用户可纠正的问题，ERROR为内部错误
 */
public enum ERPExceptionType {
	WARN, ERROR
}
