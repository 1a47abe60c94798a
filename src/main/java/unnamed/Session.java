/*
 * Holds a login name together with the password, token, timeout and last-login values set after
 * construction.
 */
package unnamed;

import java.util.Date;

public class Session
{
	/**
	 * Built once from MutableAccount.defaultServer, so getUserName turns a login name of "user"
	 * into "user@" followed by that server.
	 */
	private static final String DOMAIN_SUFFIX = "@" + MutableAccount.defaultServer;
	private String token;
	private String password;
	private int timeout;
	private Date lastLogin;
	private String loginName;
	private Date expiresAt;

	public Session(String paramString)
	{
		this.loginName = paramString;
		// Set to one hour (3600000 ms) after the session is created.
		this.expiresAt = new Date(System.currentTimeMillis() + 3600000L);
	}

	public String getLoginName()
	{
		return this.loginName;
	}

	public String getUserName()
	{
		return this.loginName + DOMAIN_SUFFIX;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String paramString)
	{
		this.password = paramString;
	}

	public String getToken()
	{
		return this.token;
	}

	public void setToken(String paramString)
	{
		this.token = paramString;
	}

	public void setTimeout(int paramInt)
	{
		this.timeout = paramInt;
	}

	public void setLastLogin(Date paramDate)
	{
		this.lastLogin = paramDate;
	}
}
