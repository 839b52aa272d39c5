// Stand-in for the Umeng social-sharing SDK's error type.
package com.umeng.api.exp;

public class UMSNSException extends Exception {
	public UMSNSException(String message) {
		super(message);
	}
}
