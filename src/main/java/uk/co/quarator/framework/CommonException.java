/*
 * Checked exception carrying an integer error code, zero unless a constructor sets it, optionally
 * wrapping the underlying cause.
 */
package uk.co.quarator.framework;

public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;
	private int errorCode=0;

    public CommonException(int errorCode,Throwable th) {
        super(th);
        this.errorCode=errorCode;
    }

    public CommonException(int errorCode) {
        this.errorCode=errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
