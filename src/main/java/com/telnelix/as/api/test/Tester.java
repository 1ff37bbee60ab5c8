/*
 * Runs MdnHelper.parseMdnResult on one sample disposition string and prints the result.
 */
package com.telnelix.as.api.test;

import unnamed.MdnHelper;

public class Tester {

	public static void main(String[] args) throws Exception {
		String str_mdn = "automatic-action/MDN-sent-automatically; processed/Error: authentication-failed";

		System.out.println(MdnHelper.parseMdnResult(str_mdn));

	}

}
