package Utilities;

/**
 * Thrown when license data is missing or its text does not have the expected form.
 */
public class InvalidLicenseException extends Exception
{
    public InvalidLicenseException()
    {
        super( "License data is missing or malformed" );
    }

    public InvalidLicenseException( String message )
    {
        super( message );
    }
}
