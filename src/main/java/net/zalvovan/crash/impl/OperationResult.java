/*
 * Carries an operation outcome: a result code where 0 means success, a message, and an HTTP status
 * that stays -1 when the two-argument constructor is used.
 */
package net.zalvovan.crash.impl;

class OperationResult {
	OperationResult(int allResultCodes, String detailNetworkCode) {
		this.code = allResultCodes;
		this.message = detailNetworkCode;
	}

	OperationResult(int allResultCodes, String detailNetworkCode, int httpStatus) {
		this.code = allResultCodes;
		this.message = detailNetworkCode;
		this.statusCode = httpStatus;
	}

	int getCode() {
		return code;
	}

	int getStatusCode() {
		return statusCode;
	}

	boolean isSuccess() {
		return code == 0;
	}

	@Override
	public String toString() {
		// Prints the code in hex, so 255 appears as "ff".
		return "Result{" +
				"Code=" + Integer.toHexString(code) +
				", Message=" + message +
				", StatusCode=" + statusCode +
				'}';
	}

	private int code;
	private String message;
	private int statusCode = -1;
}
