/*
 * Returns the given password, or, when it is null or empty, derives one from login and seed: SHA-1
 * over their UTF-8 concatenation, encoded with Base64Util and cut to the login's length.
 */
package com.tellevel.astrachat.views;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import util.Base64Util;
import util.StringUtils;

public class HashUtil {

	public static String derivePassword(String login, String password, String seed) {
		// A null or empty login yields null whatever the password is.
		if(StringUtils.isNullOrEmpty(login)){ return null; }
		if(StringUtils.isNullOrEmpty(password)){
			final int minRequiredPwdLength = login.length();
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] bytes = md.digest( (login+seed).getBytes("UTF-8") );
				password = Base64Util.encode(bytes);
				// For example, a 5-character login keeps the first 5 encoded characters; a login
				// longer than the encoded text keeps all of it.
				password = password.substring(0, Math.min(password.length(), minRequiredPwdLength));
			}
			catch(NoSuchAlgorithmException ex){
				ex.printStackTrace();
				// Both failures are rethrown as an unchecked Error.
				throw new Error(ex);
			}
			catch(UnsupportedEncodingException ex){
				ex.printStackTrace();
				throw new Error(ex);
			}
		}
		return password;
	}
}
