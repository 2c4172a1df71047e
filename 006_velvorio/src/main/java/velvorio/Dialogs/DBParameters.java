/*
 * Holds the settings for a database connection and its image folder as plain strings, with a copy
 * constructor and copyFrom for duplicating one set into another field by field.
 */
package velvorio.Dialogs;

public class DBParameters {
	private String driver;
	private String host;
	private String port;
	private String username;
	private String password;
	private String catalog;
	private String imagePath;
	
	/**
	 * Leaves every field null until the setters are called.
	 */
	public DBParameters() {
		;
	}
	
	public DBParameters(String _driver, String _host, String _port, String _username, String _password, String _catalog, String _imagePath) {
		driver = _driver;
		host = _host;
		port = _port;
		username = _username;
		password = _password;
		catalog = _catalog;
		imagePath = _imagePath;
	}
	
	/**
	 * Reads the source through its getters, so a null source throws NullPointerException; sharing
	 * the String references is harmless since String is immutable.
	 */
	public DBParameters(DBParameters _source) {
		driver = _source.getDriver();
		host = _source.getHost();
		port = _source.getPort();
		username = _source.getUsername();
		password = _source.getPassword();
		catalog = _source.getCatalog();
		imagePath = _source.getImagePath();
	}
	
	/**
	 * Overwrites all seven fields of this existing object, so every holder of the reference sees
	 * the new values.
	 */
	public void copyFrom(DBParameters _source) {
		driver = _source.getDriver();
		host = _source.getHost();
		port = _source.getPort();
		username = _source.getUsername();
		password = _source.getPassword();
		catalog = _source.getCatalog();
		imagePath = _source.getImagePath();
	}
	
	public void setDriver(String _driver) {
		driver = _driver;
	}
	
	public String getDriver() {
		return driver;
	}
	
	public void setHost(String _host) {
		host = _host;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setPort(String _port) {
		port = _port;
	}
	
	public String getPort() {
		return port;
	}
	
	public void setUsername(String _username) {
		username = _username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setPassword(String _password) {
		password = _password;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setCatalog(String _catalog) {
		// Only this setter maps null to an empty string; the constructors and copyFrom store a
		// null catalog as given.
		catalog = (_catalog == null) ? "" : _catalog;
	}
	
	public String getCatalog() {
		return catalog;
	}
	
	public void setImagePath(String _imagePath) {
		imagePath = _imagePath;
	}
	
	public String getImagePath() {
		return imagePath;
	}
}
