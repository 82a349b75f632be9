/*
 * Builds a per-request token: each instance gets its own random UUID, and getHash returns the
 * SHA-256 digest of the operator id, operator secret and that UUID, joined in that order and
 * encoded as UTF-8.
 */
package se.pridebex.citybikes.api.security;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Authentication {
	
	
	private final String operatorId = "OPERATOR_ID_PLACEHOLDER";
	private final String operatorSecret = "OPERATOR_SECRET_PLACEHOLDER";
	private final String uniqueRequestString;

	
	/**
	 * Private, so instances come only from getNewToken; the UUID is fixed for the object's
	 * lifetime, so repeated getHash calls return the same value.
	 */
	private Authentication()
	{
		uniqueRequestString = UUID.randomUUID().toString();
	}
	
	public static Authentication getNewToken()
	{
		return new Authentication();
	}

	private String getOperatorSecret() {
		return operatorSecret;
	}	

	
	public String getHash()
	{

    	MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			
		}
		
    	StringBuilder hashString = new StringBuilder();
    	hashString.append(getOperatorId());
    	hashString.append(getOperatorSecret());
    	hashString.append(getUniqueRequestString());
    	
    	try {
			sha.update(hashString.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
    	
    	
		// Signum 1 reads the digest as a positive number, and toString(16) drops leading zeros, so
		// the hex can be shorter than 64 characters.
		BigInteger bigInt = new BigInteger(1,sha.digest());
		return bigInt.toString(16);
	}

	public String getOperatorId() {
		return operatorId;
	}

	public String getUniqueRequestString() {
		return uniqueRequestString;
	}
}
