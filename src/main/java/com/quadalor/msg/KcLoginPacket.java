/*
 * Gives the login code access to the current network type string.
 */
package com.quadalor.msg;

import com.quadalor.util.KcUtil;

public class KcLoginPacket {

	public static String getNetTypeString() {
		return KcUtil.getNetTypeString();
	}
}
