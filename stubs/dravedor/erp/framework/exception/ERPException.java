// Stand-in for the maker's dravedor.erp.framework.exception.ERPException: the framework's unchecked exception.
package dravedor.erp.framework.exception;

/**
 * 框架运行时异常
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ERPExceptionType type;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(Throwable cause) {
		this(ERPExceptionType.ERROR, cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, Throwable cause) {
		super(cause);
		this.type = type;
	}
}
