package cn.org.bjca.gaia.assemb.exception;

/**
 * The library's checked exception. The error code, where one is given, leads the message.
 */
public class PkiException extends Exception {

	private String code;

	public PkiException(String code, String message) {
		super(code + " " + message);
		this.code = code;
	}

	public PkiException(String code, String message, Throwable cause) {
		super(code + " " + message, cause);
		this.code = code;
	}

	public PkiException(String message) {
		super(message);
	}

	public PkiException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getCode() {
		return code;
	}
}
