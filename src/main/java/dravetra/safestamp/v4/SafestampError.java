/*
 * Numeric error codes carried by SafestampException: zero for success, and a negative value for
 * each kind of failure.
 */
package dravetra.safestamp.v4;

public enum SafestampError {
	OK				( 0),
	UNKNOWN			(-1),
	INTERNAL_ERROR	(-2),
	KEY_NOT_FOUND	(-3),
	NULL_ARG		(-4),
	INVALID_ARG		(-5);

	private int value;	

	SafestampError(int value) {
		this.value = value;
	}
	
	public int value() {
		return this.value;
	}	
}
