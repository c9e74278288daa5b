package com.belberen.mad.client;

/**
 * A User Validator for a JMX Connector connection.
 * 
 */
public interface JmxPasswordAuthenticator {

	/**
	 * Validates the User and Password Pair coming from the JMX Client
	 * @param username	The JMX Client Credentials User Name
	 * @param password	The JMX Client Credentials Password
	 * @return	true if valid, false otherwise
	 */
	public boolean validatePassword(String username, String password);
}
