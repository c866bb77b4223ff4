/*
 * Holds the fixed connection settings of one database and opens a new JDBC connection from them on
 * each call. When the class loads it tries to register the PostgreSQL driver with DriverManager.
 */
package com.melvitro.cfg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The settings of one database connection: its name, JDBC URL, user and password.
 */
public class DataSourceCfg
{
	static
	{
		// registers this class loader's driver: in a web application (mvn jetty:run) DriverManager
		// may have been set up by the container's class loader, whose driver the application can't use
		try
		{
			Class.forName("org.postgresql.Driver");
		}
		catch (ClassNotFoundException e)
		{
			// another database: its driver registers itself
		}
	}

	private final String name;
	private final String url;
	private final String user;
	private final String password;

	public DataSourceCfg(String name, String url, String user, String password)
	{
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * @return a new connection to this database
	 */
	public Connection getConnection() throws SQLException
	{
		// Every call opens a new connection; closing it is up to the caller.
		return DriverManager.getConnection(url, user, password);
	}

	public String toString()
	{
		// The password is left out of the text.
		return "DataSource " + name + " " + url + " user " + user;
	}
}
