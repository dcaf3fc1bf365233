/*
 * Carries a request failure's numeric code alongside its message; the code is set once in the
 * constructor and never changes.
 */
package com.sl.hahale.net;

/**
 * 请求失败的异常：错误码和提示信息，通过Bundle交给onFail
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 错误码 */
	private final int code;

	public RequestException(int code, String message) {
		super(message);
		this.code = code;
	}
}
