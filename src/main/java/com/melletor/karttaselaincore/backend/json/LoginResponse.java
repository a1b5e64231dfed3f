/*
 * Serializable holder for the auth token, user id, email and a nullable confirmation flag.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class LoginResponse implements Serializable
{
	public String auth_token;
	public String user_id;
	public String email;
	public Boolean email_confirmed;
}
