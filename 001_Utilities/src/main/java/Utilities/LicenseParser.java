/*
 * Converts keys, licenses and license requests to and from text. A key is the serialized key
 * object in Base64, read back through a class filter. A license is six '/'-separated fields, and
 * decodeLicense checks the numeric and date fields before returning them as strings.
 */
package Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.sql.Date;
import java.util.Base64;
import java.util.Calendar;

/**
 * Text forms used by the licensing: keys are the Base64 of the serialized key object, a license is
 * "app/major/minor/machineID/featureMask/yyyy-MM-dd" and a request is "app/major/minor/machineID".
 */
public class LicenseParser
{
    public static String encodeKey( Key key )
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try( ObjectOutputStream oos = new ObjectOutputStream( bos )) {
            oos.writeObject( key );
        } catch( IOException ex ) {
            return "";
        }
        return Base64.getEncoder().encodeToString( bos.toByteArray());
    }

    public static Key decodeKey( String keyString )
        throws InvalidKeyException
    {
        try( ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream( Base64.getMimeDecoder().decode( keyString )))) {
            // The filter accepts only java.base classes and rejects every other class, and it is
            // set before readObject so it covers the whole object graph.
            ois.setObjectInputFilter( ObjectInputFilter.Config.createFilter( "java.base/*;!*" ));
            return (Key) ois.readObject();
        } catch( IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException ex ) {
            // Bad Base64, a stream error, an unknown class or an object that is not a Key all
            // become one InvalidKeyException carrying the cause.
            throw new InvalidKeyException( "Public key could not be decoded", ex );
        }
    }

    public static String encodeLicense( String app, int major, int minor, String machineID,
                                        Calendar expiration, long featureSet )
    {
        // %6$t refers to the sixth argument, expiration, three times for year, month and day,
        // while featureSet fills the fifth %d.
        return String.format( "%s/%d/%d/%s/%d/%6$tY-%6$tm-%6$td", app, major, minor, machineID,
                              featureSet, expiration );
    }

    /**
     * Returns the six tokens in the order of encodeLicense, after checking the numbers and date.
     */
    public static String[] decodeLicense( String licenseText )
        throws InvalidLicenseException
    {
        // The -1 limit keeps trailing empty fields, so a text ending in '/' still counts six
        // fields and then fails on the empty date.
        String tokens[] = licenseText.split( "/", -1 );
        if( tokens.length != 6 ) {
            throw new InvalidLicenseException( "License text must have 6 fields, not " + tokens.length );
        }
        try {
            Integer.parseInt( tokens[1] );
            Integer.parseInt( tokens[2] );
            Long.parseLong( tokens[4] );
            Date.valueOf( tokens[5] );
        } catch( IllegalArgumentException ex ) {
            // NumberFormatException is a subclass of IllegalArgumentException, and Date.valueOf
            // throws the latter for a date not in yyyy-mm-dd form, so this one catch covers every
            // check.
            throw new InvalidLicenseException( "Malformed license field: " + ex.getMessage());
        }
        return tokens;
    }

    public static String encodeRequest( String app, int major, int minor, String machineID )
    {
        return app + "/" + major + "/" + minor + "/" + machineID;
    }
}
