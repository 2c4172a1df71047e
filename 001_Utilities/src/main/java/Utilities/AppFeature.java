/*
 * Pairs one feature's enabled flag and description as public JavaFX properties, so UI controls can
 * bind to them directly, with getters for both and a setter only for the flag.
 */
package Utilities;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class AppFeature
{
    final public SimpleBooleanProperty featureEnabled;
    final public SimpleStringProperty featureDesc;

    public AppFeature( boolean _enabled, String _description ) {
        featureEnabled = new SimpleBooleanProperty( _enabled );
        featureDesc = new SimpleStringProperty( _description );
    }

    public boolean getFeatureEnabled() {
        return featureEnabled.get();
    }

    public void setFeatureEnabled(boolean enabled) {
        featureEnabled.set( enabled );
    }

    public String getFeatureDesc() {
        return featureDesc.get();
    }
}
