package lordeVia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBTools {

	private final static Logger LOGGER = Logger.getLogger(DBTools.class.getName());

	// True if the connection's current catalog holds a table of that name.
	public static boolean tableExists(Connection conn, String table) {
		try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, table, new String[]{"TABLE"})) {
			return(rs.next());
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
		return(false);
	}

	// False for a null connection or a catalog the server does not list.
	public static boolean catalogExists(Connection conn, String catalog) {
		try {
			return(conn != null && getCatalogs(conn).contains(catalog));
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
		return(false);
	}

	public static void setCatalog(Connection conn, String catalog) {
		try {
			conn.setCatalog(catalog);
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
	}

	public static List<String> getCatalogs(Connection conn) throws SQLException {
		List<String> catalogs = new ArrayList<>();
		try (ResultSet rs = conn.getMetaData().getCatalogs()) {
			while (rs.next()) {
				catalogs.add(rs.getString(1));
			}
		}
		return(catalogs);
	}

	// The sub-protocol is the driver's vendor package: com.mysql.jdbc.Driver (and com.mysql.cj.jdbc.Driver)
	// give "jdbc:mysql://host:port/", org.mariadb.jdbc.Driver "jdbc:mariadb://host:port/".
	public static String composeURL(String driverClassName, String host, String port) {
		return("jdbc:" + driverClassName.split("\\.")[1] + "://" + host + ":" + port + "/");
	}

	// Returns null when no connection can be made.
	public static Connection makeConnection(String url, String user, String password) {
		try {
			return(DriverManager.getConnection(url, user, password));
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
		return(null);
	}
}
