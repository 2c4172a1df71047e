/*
 * Holds one application's licensing identity (name, major and minor version, feature names and an
 * RSA key pair) and uses it to issue licenses. The serialized state is the plain final fields. The
 * public JavaFX string properties mirror those fields for the UI and are rebuilt by readResolve
 * after deserialization. createLicense encodes the license fields through LicenseParser and
 * encrypts the result with the private key, so only the matching public key can read it.
 * getSourceData renders the name, versions, feature bit constants and encoded public key as Java
 * constant declarations.
 */
package Utilities;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ApplicationKeySetFX implements LicenseInterface, Serializable {
    private static final Logger LOGGER = Logger.getLogger( ApplicationKeySetFX.class.getName() );
    private final KeyPair appKeySet;
    private final Object FeatureSet[];
    private final String applicationName;
    private final int majorVersion;
    private final int minorVersion;

    // JavaFX property fields, rebuilt after deserialization
    public transient SimpleStringProperty AppName;
    public transient SimpleStringProperty MajVer;
    public transient SimpleStringProperty MinVer;
    public transient SimpleStringProperty PubKey;

    /**
     * Passing a null key pair generates a fresh 2048-bit RSA pair, so a new application gets its
     * own keys while a restored one keeps the pair it was given.
     */
    public ApplicationKeySetFX(String aName, int aMajVer, int aMinVer, Object aFeatureSet[], KeyPair aKeySet) {
        this.applicationName = aName;
        this.AppName = new SimpleStringProperty( applicationName );
        this.majorVersion = aMajVer;
        this.MajVer = new SimpleStringProperty( String.format( "%d", majorVersion ));
        this.minorVersion = aMinVer;
        this.MinVer = new SimpleStringProperty( String.format( "%d", minorVersion ));
        this.FeatureSet = aFeatureSet;
        this.appKeySet = (aKeySet!=null) ? aKeySet : createKeyPair();
        this.PubKey = new SimpleStringProperty( getPublicKeyAsString());
    }

    /**
     * Serialization calls this after reading the object; the transient properties are null at that
     * point and must be rebuilt from the final fields before any getter is used.
     */
    private Object readResolve() {
        this.AppName = new SimpleStringProperty( applicationName );
        this.MajVer = new SimpleStringProperty( String.format( "%d", majorVersion ));
        this.MinVer = new SimpleStringProperty( String.format( "%d", minorVersion ));
        this.PubKey = new SimpleStringProperty( getPublicKeyAsString());
        return this;
    }

    /**
     * Returns null when the runtime offers no RSA generator; the error is only logged.
     */
    private KeyPair createKeyPair() {
        try
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            return( kpg.genKeyPair());
        }
        catch( NoSuchAlgorithmException ex )
        {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * createLicense and getSourceData read the name from this property, not from applicationName.
     */
    public void setAppName(String _appName) {
        this.AppName.set(_appName);
    }

    public String getAppName() {
        return this.AppName.get();
    }

    /**
     * Changes only the displayed property, but createLicense parses the versions back from these
     * properties, so they must stay integer strings.
     */
    public void setMajVer(String _majVer) {
        this.MajVer.set(_majVer);
    }

    public String getMajVer() {
        return( this.MajVer.get());
    }

    public void setMinVer(String _minVer) {
        this.MinVer.set(_minVer);
    }

    public String getMinVer() {
        return( this.MinVer.get());
    }

    public void setPubKey(String _pubKey) {
        this.PubKey.set(_pubKey);
    }

    public String getPubKey() {
        return( this.PubKey.get());
    }

    public Object[] getFeatureSet() {
        return( FeatureSet );
    }

    public PublicKey getPublicKey() {
        return( this.appKeySet.getPublic());
    }

    public String getPublicKeyAsString() {
        return( LicenseParser.encodeKey( getPublicKey()));
    }

    public String getSourceData() {
        String response = String.format( "\tprivate final static String APPNAME = \"%s\";\n" +
                                         "\tprivate final static int APPMAJVER = %s;\n" +
                                         "\tprivate final static int APPMINVER = %s;\n",
                                         this.AppName.get(), this.MajVer.get(), this.MinVer.get());
        // Each feature gets the next power-of-two bit: the first is 0x0001, the second 0x0002, the
        // third 0x0004, so features can be combined with OR into one long.
        long idx = 1;
        for( Object oFeature : FeatureSet ) {
            // Elements must be Strings; a name such as "Auto-Save v1.2" becomes the constant
            // APPFEATURE_AUTOSAVE_V12.
            String feature = (String) oFeature;
            // Strip out illegal characters
            feature = feature.replaceAll( "[-+.^:;,]", "" );
            // Replace spaces with underscore
            feature = feature.replaceAll( " ", "_" );
            String featureEntry = String.format( "\tprivate final static long APPFEATURE_%s = 0x%04x;\n",
                    feature.toUpperCase(), idx );
            response = response.concat( featureEntry );
            idx *= 2;
        }

        String keyString = getPublicKeyAsString();
        String publicKey = "";
        if( !keyString.isEmpty()) {
            // Splits the key into 49-character string literals joined with +; a 120-character key
            // gives lines of 49, 49 and 22, while a key of exactly 50 stays on one line.
            while( keyString.length()>50 ) {
                publicKey = publicKey.concat( String.format( "\t\t\"%s\"+\n", keyString.substring( 0, 49 ))) ;
                keyString = keyString.substring( 49 );
            }
            if( keyString.length()>0 )
            {
                publicKey = publicKey.concat( String.format( "\t\t\"%s\";\n", keyString ));
            }
        }

        response = response.concat( String.format( "\tprivate final static String PUBLICKEY = \n%s", publicKey ));
        return( response );
    }

    /**
     * Returns null if encryption fails, because encodeLicenseRequest only logs its errors.
     */
    public byte[] createLicense( String machineID, Calendar expiration, long featureSet ) {
        String keyString = LicenseParser.encodeLicense( AppName.get(), Integer.parseInt( MajVer.get()),
                                                        Integer.parseInt( MinVer.get()), machineID, expiration, featureSet );
        return encodeLicenseRequest( keyString.getBytes());
    }

    private byte[] encodeLicenseRequest(byte[] license) {
        byte[] encodedMsg = null;
        try {
            Cipher c = Cipher.getInstance("RSA");
            try {
                c.init(Cipher.ENCRYPT_MODE, appKeySet.getPrivate());
                try {
                    encodedMsg = c.doFinal(license);
                } catch (IllegalBlockSizeException | BadPaddingException ibse) {
                    LOGGER.log(Level.SEVERE, null, ibse);
                }
            } catch (InvalidKeyException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException nsae) {
            LOGGER.log(Level.SEVERE, null, nsae);
        }
        return (encodedMsg);
    }
}
