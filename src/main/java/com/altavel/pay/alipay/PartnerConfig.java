/*
 * Groups the payment settings as public static final strings: partner and seller account IDs, the
 * merchant private key, the provider's public key and a plugin file name.
 */
package com.altavel.pay.alipay;

public class PartnerConfig {
	
	//PID
	public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	
	//卖家帐号
	public static final String SELLER = "YOUR_ALIPAY_PARTNER_ID";
	
	//商户私钥
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
	
	// 支付宝公钥
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4gkGT1FXC3L5xTZ6rT9N0dWKwodJMSdeu9RSysMTHjPPxwgSxcvPuVpcJH7RePBMT91Vc/WJc8H60rDMR8/7bevX8nv1A0cI0strrVSdc6zdQcOlrr+hwDbWdTshmghWPUCSFlRq4Q7SPCxY+70pP0kKwgLU9E6Tagg52fYnI+wIDAQAB";
	
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";
	
}
