/*
 * Checks at run time whether a license file permits this application, version and machine, and
 * which feature bits it grants. The constructor fixes the expected name, versions and machine id.
 * loadLicense decrypts a file with a supplied public key, and parseLicenseData then fills the lic
 * fields, the expiration and the feature set. isValid compares these against the expected values
 * and the current date, so it returns false until a license has loaded. getLicenseRequest and
 * requestLicense produce the text a user sends to obtain a license.
 */
package Utilities;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class License implements LicenseInterface
{
    private static final Logger LOGGER = Logger.getLogger( License.class.getName());
    private final String application;
    private final int major_version;
    private final int minor_version;
    private final String machine_id;

    private Calendar expiration;
    private long feature_set;

    private String  licAppName;
    private int     licMajVer;
    private int     licMinVer;
    private String  licMachineID;

    public License( String theAppName, int theMajorVersion, int theMinorVersion )
    {
        this.application = theAppName;
        this.major_version = theMajorVersion;
        this.minor_version = theMinorVersion;
        this.machine_id = MachineID.getMachineID();

        // Initialize the License Data to null values (except numeric)
        licAppName = null;
        // -1 cannot pass the minor-version check in isValid, so a license that has not loaded
        // stays invalid.
        licMajVer = -1;
        licMinVer = -1;
        licMachineID = null;
    }

    public boolean isValid()
    {
        try {
            // licAppName is null before a license loads; the NullPointerException this throws is
            // caught below and reported as invalid.
            boolean correctApp = licAppName.equalsIgnoreCase( application );
            boolean correctMajVer = licMajVer == major_version;
            // Any license minor version from 0 up to the application's own is accepted: an
            // application at 2.3 accepts licenses for 2.0 through 2.3.
            boolean validMinVer = licMinVer >= 0 && licMinVer <= minor_version;
            boolean correctMID = licMachineID != null && licMachineID.equalsIgnoreCase( machine_id );
            boolean validDate = (expiration != null) && expiration.after( Calendar.getInstance());

            return correctApp && correctMajVer && validMinVer && correctMID && validDate;
        } catch( NullPointerException npe ) {
            return( false );
        }
    }

    public boolean isValid( long feature )
    {
        // Every bit of feature must be granted: with feature_set 0x0005, asking for 0x0001 passes,
        // while 0x0003 fails because bit 0x0002 is missing.
        return isValid() && (feature & feature_set) == feature;
    }

    public String getApplication()
    {
        return application;
    }

    public int getMajorVersion()
    {
        return major_version;
    }

    public int getMinorVersion()
    {
        return minor_version;
    }

    public long getFeatures()
    {
        return feature_set;
    }

    public Calendar getExpiration()
    {
        return expiration;
    }

    public String getLicenseRequest()
    {
        return LicenseParser.encodeRequest( application, major_version, minor_version, machine_id );
    }

    public void requestLicense( Frame parent )
    {
        // Shows the encoded request in a dialog and blocks until the user closes it.
        Dialog<ButtonType> dialog = new LicenseRequestDlg( getLicenseRequest() );
        dialog.showAndWait();
    }

    private void parseLicenseData( byte[] licenseData )
        throws InvalidLicenseException {
        if (licenseData != null) {
            // Tokens are read in the order name, major version, minor version, machine id, feature
            // bits, expiry date. The date must be in yyyy-mm-dd form for Date.valueOf, and
            // non-numeric version or feature tokens throw NumberFormatException.
            String tokens[] = LicenseParser.decodeLicense( new String( licenseData ));
            licAppName = tokens[0];
            licMajVer = Integer.parseInt( tokens[1] );
            licMinVer = Integer.parseInt( tokens[2] );
            licMachineID = tokens[3];
            feature_set = Long.parseLong( tokens[4] );
            expiration = Calendar.getInstance();
            expiration.setTime( Date.valueOf( tokens[5] ));
        }
        else {
            throw new InvalidLicenseException();
        }
    }

    public boolean loadLicense( File theFile, String theKeyStr )
    {
        boolean status = false;

        if( theFile.exists() && theFile.isFile() ) {
            // The whole file is read into memory as one block, because the cipher decrypts it in a
            // single doFinal call.
            byte fileData[] = new byte[(int)theFile.length()];
            try {
                DataInputStream dis = new DataInputStream( new FileInputStream( theFile ));

                dis.readFully( fileData );
                try {
                    Key publicKey = LicenseParser.decodeKey( theKeyStr );
                    Cipher c = Cipher.getInstance( "RSA" );
                    c.init( Cipher.DECRYPT_MODE, publicKey );
                    byte licenseData[] = c.doFinal( fileData );
                    parseLicenseData( licenseData );
                    status = true;
                } catch( IllegalBlockSizeException | BadPaddingException | InvalidKeyException |
                         NoSuchAlgorithmException | NoSuchPaddingException |
                         InvalidLicenseException ibse ) {
                    // A decryption or parse failure is reported to the user in an error alert and
                    // leaves status false; I/O failures are only logged.
                    Alert alert = new Alert( Alert.AlertType.ERROR );
                    alert.setHeaderText(  "Invalid License File!" );
                    alert.setContentText( ibse.getMessage());
                    alert.show();
                }
                finally {
                    dis.close();
                }
            } catch( IOException ex ) {
                LOGGER.log( Level.SEVERE, null, ex );
            }
        }

        return( status ); 
     }

    public void loadLicense( String filename, String theKeyStr )
    {
        File theFile = new File( filename );

        loadLicense( theFile, theKeyStr );
    }
}
