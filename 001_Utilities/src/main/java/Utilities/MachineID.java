package Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Identifies this machine for licensing: the upper-case hex hardware address of the first
 * non-loopback network interface (in interface index order). Without one it falls back to a hash
 * of the host and user names. The id is the same on every run and never holds a '/'.
 */
public class MachineID
{
    public static String getMachineID()
    {
        String host = "";
        try {
            List<NetworkInterface> nis = Collections.list( NetworkInterface.getNetworkInterfaces());
            nis.sort( Comparator.comparingInt( NetworkInterface::getIndex ));
            for( NetworkInterface ni : nis ) {
                byte mac[] = ni.getHardwareAddress();
                if( !ni.isLoopback() && !ni.isVirtual() && mac != null && mac.length > 0 ) {
                    StringBuilder sb = new StringBuilder();
                    for( byte b : mac ) {
                        sb.append( String.format( "%02X", b ));
                    }
                    return sb.toString();
                }
            }
            host = InetAddress.getLocalHost().getHostName();
        } catch( IOException ex ) {
            // no usable interface or host name: the hash below still identifies the user's machine
        }
        return String.format( "%08X", (host + System.getProperty( "user.name" )).hashCode());
    }
}
