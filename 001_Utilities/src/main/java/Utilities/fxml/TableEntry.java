/*
 * A row model for the about dialog's name/value tables. Each entry keeps its two strings in JavaFX
 * string properties, and PropertyValueFactory columns reach them by reflection through the getName
 * and getValue getters.
 */
package Utilities.fxml;

import javafx.beans.property.SimpleStringProperty;

public class TableEntry {
    
    private final SimpleStringProperty name;
    private final SimpleStringProperty value;
    
    public TableEntry(String _name, String _value) {
        this.name = new SimpleStringProperty(_name);
        this.value = new SimpleStringProperty(_value);
    }

    public String getName() {
        return name.get();
    }

    public void setName(String _name) {
        name.set(_name);
    }

    public String getValue() {
        return value.get();
    }

    public void setValue(String _value) {
        value.set(_value);
    }
    
}
