/*
 * Error kinds with integer codes; DEFAULT_VALUE carries -1.
 */
package net.zalvovan.crash.impl;

enum ErrorType {
	DEFAULT_VALUE(-1),
	VM_OUT_OF_MEMORY(1),
	NATIVE_OUT_OF_MEMORY(2);
	
	ErrorType(int code) {
		this.code = code;
	}
	
	int getCode() {
		return code;
	}
	
	int code;
}
