/*
 * Ties the application's name and version to a license file kept in the user's home directory.
 * loadLicenseFile reads that file and verifies it with the embedded public key, records its
 * expiry, and turns its feature bit mask into feature names. RequestLicense instead asks License
 * for a new license and records nothing. The expiry text reads "No License Loaded" until a valid
 * license has been loaded.
 */
package velvorio;

import Utilities.License;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.scene.control.Alert;

public class AppLicensing {
    private static final String APPNAME = "Imager-4D";
    private static final int APPMAJVER = 3;
    private static final int APPMINVER = 20;

    /**
     * Single-bit flags tested against the license's feature mask, so a mask of 3 enables both
     * features and a mask of 2 enables only machine learning.
     */
    private static final long APPFEATURE_FILTERING = 1;
    private static final long APPFEATURE_MACHINE_LEARNING = 2;

    // Serialized public key, BASE64 encoded
    private static final String PUBLICKEY = "rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAAAojCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAk6HheYf1f4nknTE1Nwp9yQJRFvpINOSGMm/XEhDbSqJfQh8xX6CKUk2QyVkOryhqFygKNTJs/arKpqATUFJdJrFfHeIdNb3ddgztkdXrdcljo+INyb1ByihL7ZM++7Kq1+uUXcsNk4SC0NZGwLj7PDX0h4a39d7ZQlKqExnqEOMCAwEAAXQABVguNTA5fnIAGWphdmEuc2VjdXJpdHkuS2V5UmVwJFR5cGUAAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAZQVUJMSUM=";

    private static String getLicenseFileName() { return LICFILENAME; }
    private static String getUserDirectory()   { return System.getProperty("user.home"); }
    private static final String LICFILENAME = APPNAME.concat(".lic");
    public static String getAppName() { return APPNAME; }
    public static int getMajorVersion() { return APPMAJVER; }
    public static int getMinorVersion() { return APPMINVER; }

    private static String getPublicKeyStr() { return PUBLICKEY; }

    /**
     * Builds a License for this name and version and passes null to requestLicense; no file is
     * read and no expiry is recorded here.
     */
    public void RequestLicense( ) {
        License license;
        license = new License(APPNAME, APPMAJVER, APPMINVER);

        license.requestLicense(null);
    }

    /**
     * Set only when loadLicenseFile finds a valid license, so it stays null after a missing or
     * invalid license, or keeps the value from an earlier load.
     */
    private Calendar expiry = null;
    public Calendar getLicenseExpiration() { return expiry; }
    public String getLicenseExpirationAsString() {
        if (expiry != null) {
            // All three fields come from the same argument: the abbreviated month name, the day of
            // month without padding, and the four-digit year.
            return String.format("%1$tb %1$te, %1$tY", expiry);
        }
        else
            return "No License Loaded";
    }


    // -------------------------------------------------------
    // loadLicenseFile
    //
    // Notes:
    // - returns the features enabled by a valid license file
    //   in the user's home directory; empty if none is found
    //   or the license is invalid.
    // -------------------------------------------------------
    public List<String> loadLicenseFile() {
        String lFilename;
        List<String> licensedFeatures = new ArrayList<>();

        // The path is the user.home property, then the platform separator, then the app name with
        // ".lic" appended.
        lFilename = getUserDirectory().concat(File.separator).concat(getLicenseFileName());

        File licenseFile = new File(lFilename);

        // A missing file is not treated as an error: the empty list is returned and no alert is
        // shown.
        if (licenseFile.exists()) {
            License license;
            license = new License(APPNAME, APPMAJVER, APPMINVER);
            license.loadLicense(lFilename, AppLicensing.getPublicKeyStr());

            if (license.isValid()) {
                expiry = license.getExpiration();
                long featureSet = license.getFeatures();
                // Each bit is tested on its own, so features are added independently and any
                // higher bits in the mask are ignored.
                if ((featureSet&APPFEATURE_FILTERING) == APPFEATURE_FILTERING)
                    licensedFeatures.add("FILTERING");
                if ((featureSet & APPFEATURE_MACHINE_LEARNING) == APPFEATURE_MACHINE_LEARNING)
                    licensedFeatures.add("MACHINE_LEARNING");
            }
            else {
                // show() returns without waiting for the user, and the method still returns an
                // empty list. Alert has to be created on the JavaFX application thread.
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setHeaderText("License Error!");
                alert.setContentText("License loaded is invalid!");
                alert.show();
            }
        }

        return licensedFeatures;
    }

}
