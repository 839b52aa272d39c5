/*
 * Holds one server address as a public compile-time string constant.
 */
package com.altavel.pay.alipay;

public class Constant {
	public final static String server_url = "https://msp.alipay.com/x.htm";
}
