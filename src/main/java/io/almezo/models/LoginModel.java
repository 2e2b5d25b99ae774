/*
 * Login fields: username, password, code, jf and a token.
 */
package io.almezo.models;

public class LoginModel {
	public String username;
	public String password;
	public String code;
	public int jf;
	public String token;
}
