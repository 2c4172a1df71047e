package syvato;

import javafx.beans.property.SimpleStringProperty;

/**
 * Application Data class
 */
public class AppData {
    /**
     * Each property object is created once and never replaced. The setters only change its value,
     * so anything bound to or listening on a field keeps seeing updates. Version numbers are held
     * as text here.
     */
    public final SimpleStringProperty AppName = new SimpleStringProperty();
    public final SimpleStringProperty MajVer = new SimpleStringProperty();
    public final SimpleStringProperty MinVer = new SimpleStringProperty();
    public final SimpleStringProperty PubKey = new SimpleStringProperty();

    /**
     * Set Application name
     * @param _appName
     */
    public void setAppName(String _appName) { AppName.set(_appName); }
    /**
     * Get Application name
     * @return
     */
    public String getAppName() { return AppName.get(); }
    
    /**
     * Set Major Version
     * @param _majVer
     */
    public void setMajVer(String _majVer) { MajVer.set(_majVer); }
    /**
     * Get Major Version
     * @return
     */
    public String getMajVer() { return MajVer.get(); }

    /**
     * Set Minor Version
     * @param _minVer
     */
    public void setMinVer(String _minVer) { MinVer.set(_minVer); }
    /**
     * Get Minor Version
     * @return
     */
    public String getMinVer() { return MinVer.get(); }

    /**
     * Set Public Key
     * @param _pubKey
     */
    public void setPubKey(String _pubKey) { PubKey.set(_pubKey); }
    /**
     * Get Public Key
     * @return
     */
    public String getPubKey() { return PubKey.get(); }    
}
