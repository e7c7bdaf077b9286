/*
 * Holds static string constants for the payment plugin: the plugin package file name, the partner
 * identity, an RSA private key and an RSA public key, all read directly by name.
 */
package com.quadalor.activity.aplpay;

/**
 * 请参考官方文档
 */
public class PartnerConfig {

	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin.apk";
	
	//合作身份者id
	public static final String PARTNER = "YOUR_PARTNER_ID";

	//RSA密钥
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

	//RSA公钥
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAbm4jS53AEPMTcI1pxg1S9yeh1EUH0GKOvUvI L79KdGV811XfhcF0BWFkAI0eM5pU2ptiRR4utiou11IdEE9J2J/GXMxt2FfC40aizU4v1DqcJwji QOk1C9dafzhh99KebcXzeN2mSYWZVe2KyfGwhvIScKolpyrPKXhyR543XwIDAQAB";
}
