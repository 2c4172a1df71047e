/*
 * Loads colour look-up tables from .lut resources under the package's Resources folder and builds
 * a nested JavaFX Menu whose submenus follow that folder layout. Loading is lazy: each public
 * accessor calls loadLUTs while the static map is still null. The file-system and jar branches
 * differ only in how they list entries; both fill the same name-to-LUTObject map and menu. A
 * lookup for an unknown name falls back to the Monochrome table, and an empty map is seeded with
 * built-in 256-entry grey ramps.
 */
package brivaNex.LUT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public final class LUTManagerFX {

	private static final Logger LOGGER = Logger.getLogger(LUTManagerFX.class.getName());
	String MSG_CHANGE_WINDOWLEVEL = "MSG_CHANGE_WINDOWLEVEL";
	private final static String DEF_LUT = "Monochrome";
	private final static String DEF_LUTPET4CT = "HotIron";
	/**
	 * Stays null until loadLUTs runs, and the null check in each public method is what triggers
	 * loading. A later LUT with the same name replaces an earlier one in the map.
	 */
	private static HashMap<String, LUTObject> myLUTs = null;
	/**
	 * Snapshot of the map keys taken at the end of loadLUTs, in HashMap order. Fallback entries
	 * added later by the default getters do not appear here.
	 */
	private static String[] lutNames = null;
	private static Menu lutMenu = null;

	/**
	 * Walks a directory listing recursively. A name ending in .lut becomes a map entry plus a menu
	 * item, so Hot.lut adds LUT "Hot". Any other name is treated as a subdirectory: it is listed
	 * through its class-loader URL and becomes a submenu.
	 */
	private static void processFileEntries(String resource, Menu aMenu, String[] entries) {
		for (String entry : entries) {
			if (entry.endsWith(".lut")) {
				String lutName = entry.substring(0, entry.indexOf(".lut"));
				InputStream is = ClassLoader.getSystemResourceAsStream(resource.concat(entry));
				if (is != null) {
					myLUTs.put(lutName, new LUTObject(lutName, is));
					aMenu.getItems().add(new MenuItem(lutName));
				}
			} else {
				Menu newMenu = new Menu(entry);
				String newResource = String.format("%s%s/", resource, entry);
				URL dirURL = LUTManagerFX.class.getClassLoader().getResource(newResource);
				try {
					File dirList = new File(dirURL.toURI());
					String[] result = dirList.list();

					// list() returns null when the entry is not a directory, so a plain non-.lut
					// file adds no submenu.
					if (result != null) {
						processFileEntries(newResource, newMenu, result);
						aMenu.getItems().add(newMenu);
					}
				} catch (URISyntaxException ex) {
					LOGGER.log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Finds or creates the submenu chain below rootMenu, matching names case-insensitively.
	 * Missing levels are appended, so repeated paths reuse the same submenus. The inner loop does
	 * not break, so if several items match, the last one wins. Never returns null.
	 */
	private static Menu getMenu(Menu rootMenu, String[] menuPath) {
		Menu curMenu = rootMenu;

		for (String aMenuPath : menuPath) {
			boolean found = false;
			if (curMenu.getItems() != null) {
				for (MenuItem menuItem : curMenu.getItems()) {
					if (menuItem instanceof Menu) {
						Menu foundMenu = (Menu) menuItem;
						if (foundMenu.getText().equalsIgnoreCase(aMenuPath)) {
							curMenu = foundMenu;
							found = true;
						}
					}
				}
			}
			if (!found) {
				Menu newMenu = new Menu(aMenuPath);
				curMenu.getItems().add(newMenu);
				curMenu = newMenu;
			}
		}
		return curMenu;
	}

	/**
	 * Entries arrive as full jar names under resource. Names with no slash after the prefix are
	 * top-level .lut files added directly to aMenu; deeper names are routed through getMenu.
	 * Directory entries end in '/', giving an empty file name that fails the .lut test.
	 */
	private static void processJarEntries(String jarDir, String resource, Menu aMenu, TreeSet<String> entries) {

		for (String entry : entries) {
			// Example: with resource brivaNex/LUT/Resources/ and entry
			// brivaNex/LUT/Resources/PET/Hot.lut, path is PET/Hot.lut, the menu path is [PET]
			// and the LUT name is Hot.
			String path = entry.substring(resource.length());
			int separator = path.lastIndexOf("/");
			if (separator < 0) {
				if (path.endsWith(".lut")) {
					String name = path;
					String resourcePath = "/".concat(resource).concat(name);
					try {
						InputStream is = LUTManagerFX.class.getResource(resourcePath).openStream();
						if (is != null) {
							String lutName = name.substring(0, name.indexOf(".lut"));
							myLUTs.put(lutName, new LUTObject(lutName, is));
							aMenu.getItems().add(new MenuItem(lutName));
						} else {
							LOGGER.log(Level.WARNING, String.format("Error opening Resource  in root: %s", resourcePath));
						}
					} catch (IOException ex) {
						LOGGER.log(Level.SEVERE, null, ex);
					}
				}
			} else {
				String name = path.substring(separator + 1);
				if (name.endsWith(".lut")) {
					// Keeps the folder part with its trailing slash. split then drops the trailing
					// empty string, so PET/Sub/ yields [PET, Sub].
					path = path.substring(0, separator + 1);
					String[] menuPath = path.split("/");
					Menu foundMenu = getMenu(aMenu, menuPath);
					if (foundMenu != null) {
						int delimitor = name.indexOf(".lut");
						// Requiring a positive index rejects a file named only ".lut", which would
						// give an empty LUT name.
						if (delimitor > 0) {
							String lutName = name.substring(0, delimitor);
							String resourcePath = "/".concat(entry);
							try {
								InputStream is = LUTManagerFX.class.getResource(resourcePath).openStream();
								if (is != null) {
									myLUTs.put(lutName, new LUTObject(lutName, is));
									foundMenu.getItems().add(new MenuItem(lutName));
								} else {
									LOGGER.log(Level.WARNING, String.format("Error opening resource: %s", resourcePath));
								}
							} catch (IOException ex) {
								LOGGER.log(Level.SEVERE, null, ex);
							}
						}
					}
				}
			}
		}
	}

	private static void loadLUTs() {

		try {
			Menu theMenu = new Menu("LUT");
			myLUTs = new HashMap<>();
			// Turns the package name into a resource path, so brivaNex.LUT becomes
			// brivaNex/LUT/Resources/.
			String resource = LUTManagerFX.class.getPackage().getName().replaceAll("\\.", "/").concat("/Resources/");
			URL dirURL = LUTManagerFX.class.getClassLoader().getResource(resource);

			if ("file".equalsIgnoreCase(dirURL.getProtocol())) { // resources lie in a directory on the file system
				File dirList = new File(dirURL.toURI());
				String[] result = dirList.list();

				processFileEntries(resource, theMenu, result);
			} else if ("jar".equalsIgnoreCase(dirURL.getProtocol())) {
				// A jar URL path has the form file:/dir/app.jar!/brivaNex/...; dropping the
				// leading "file:" and everything from '!' leaves the jar file path.
				String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the JAR file
				try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
					String jarDirectory = jarPath.substring(0, jarPath.lastIndexOf("/"));
					Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
					TreeSet<String> ts = new TreeSet<>(); //keeps the entries sorted
					while (entries.hasMoreElements()) {
						String entry = entries.nextElement().getName();
						if (entry.startsWith(resource)) { //filter according to the path
							ts.add(entry);
						}
					}

					processJarEntries(jarDirectory, resource, theMenu, ts);
				}
			}

			// The "LUT" menu becomes the first item of an unnamed outer menu, followed by a
			// separator.
			lutMenu = new Menu();
			lutMenu.getItems().add(theMenu);
			lutMenu.getItems().add(new SeparatorMenuItem());
			lutNames = myLUTs.keySet().toArray(new String[0]);
		} catch (IOException | URISyntaxException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
	}

	///////////// Public Methods /////////////
	public static String[] getLutNames() {
		if (myLUTs == null) {
			loadLUTs();
		}
		return lutNames;
	}

	/**
	 * Method to get a look up table by name
	 *
	 * @param lutName the name of the requested lut
	 * @return the requested lut, or the default lut if it is not found
	 */
	public static LUTObject getLut(String lutName) {
		if (myLUTs == null) {
			loadLUTs();
		}
		// HashMap.get returns null for a missing or null name, so both cases take the default
		// below.
		LUTObject reqLUT = myLUTs.get(lutName);
		if (reqLUT == null) {
			reqLUT = getDefaultLut();
			LOGGER.log(Level.SEVERE, String.format("LUT: %s requested but not found. Using %s as default replacement LUT.", lutName, reqLUT.getName()));
		}
		return reqLUT;
	}

	/**
	 * A built-in ramp is stored only when the map is empty; otherwise the loaded Monochrome entry
	 * is returned.
	 */
	public static LUTObject getDefaultLut() {
		if (myLUTs == null) {
			loadLUTs();
		}
		LUTObject defLUT;
		if (myLUTs != null) {
			if (myLUTs.isEmpty()) {
				myLUTs.put(DEF_LUT, createDefaultLUT()); // in case monochrome is not loaded
			}
			defLUT = myLUTs.get(DEF_LUT);
		} else {
			defLUT = createDefaultLUT();
		}
		return defLUT;
	}

	public static LUTObject getDefaultPET4CT() {
		if (myLUTs == null) {
			loadLUTs();
		}
		LUTObject defLUT;
		if (myLUTs != null) {

			// When the map is empty, both built-in tables are inserted. Otherwise HotIron is
			// whatever was loaded from resources.
			if (myLUTs.isEmpty()) {
				myLUTs.put(DEF_LUT, createDefaultLUT()); // in case monochrome is not loaded
				myLUTs.put(DEF_LUTPET4CT, createDefaultPET4CTLUT());
			}
			defLUT = myLUTs.get(DEF_LUTPET4CT);
		} else {
			defLUT = createDefaultLUT();
		}
		return defLUT;
	}

	private static LUTObject createDefaultLUT() {
		int[] lut = new int[256];

		for (int i = 0; i < lut.length; i++) {
			// Opaque ARGB grey with alpha 0xFF and i in red, green and blue. For example, i=128
			// gives 0xFF808080.
			lut[i] = 0xFF000000 | i << 16 | i << 8 | i;
		}
		return new LUTObject(DEF_LUT, lut);
	}

	private static LUTObject createDefaultPET4CTLUT() {
		int[] lut = new int[256];

		for (int i = 0; i < lut.length; i++) {
			// Same grey ramp as createDefaultLUT; only the stored name differs.
			lut[i] = 0xFF000000 | i << 16 | i << 8 | i;
		}
		return new LUTObject(DEF_LUTPET4CT, lut);
	}

	/**
	 * Logs at SEVERE and returns null when loading failed before lutMenu was assigned.
	 */
	public static Menu getMenu() {
		if (myLUTs == null) {
			loadLUTs();
		}
		if (lutMenu == null) {
			LOGGER.log(Level.SEVERE, "Unable to load LUT tables!");
		}
		return lutMenu;
	}

}
