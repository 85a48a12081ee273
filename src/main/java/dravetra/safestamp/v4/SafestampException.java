/*
 * Checked exception that pairs a SafestampError code with a message. Constructors that take a
 * SafestampMessage store its value() text, which may be localized, at construction time, and
 * getErrorMessage returns that same text.
 */
package dravetra.safestamp.v4;

public class SafestampException extends Exception {
	
	protected SafestampError errCode;
	
	public SafestampException(SafestampError errCode) {
		this.errCode = errCode;
	}
	
	public SafestampException(SafestampError errCode, String errMsg, Throwable cause) {
		super(errMsg, cause);
		this.errCode = errCode;
	}
	
	public SafestampException(SafestampError errCode, SafestampMessage errMsg) {
		super(errMsg.value());
		this.errCode = errCode;
	}

	
	public SafestampException(SafestampError errCode, SafestampMessage errMsg, Throwable cause) {
		super(errMsg.value(), cause);
		this.errCode = errCode;
	}
	
	public SafestampError getErrorCode() {
		return this.errCode;
	}
	
	public String getErrorMessage() {
		return getMessage();
	}
}
