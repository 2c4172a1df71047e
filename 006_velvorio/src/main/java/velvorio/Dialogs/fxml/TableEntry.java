/*
 * Holds one row of a name/value table as two string properties; the about dialog's
 * PropertyValueFactory reads the plain getters, since there are no property accessor methods.
 */
package velvorio.Dialogs.fxml;

import javafx.beans.property.SimpleStringProperty;

/**
 * Support class for tracking items in an indexed property tableview.
 *
 */
public class TableEntry
{

    private final SimpleStringProperty name;
    private final SimpleStringProperty value;

    public TableEntry (String _name, String _value)
    {
        this.name = new SimpleStringProperty(_name);
        this.value = new SimpleStringProperty(_value);
    }

    public String getName ()
    {
        return name.get();
    }

    public void setName (String _name)
    {
        this.name.set(_name);
    }

    public String getValue ()
    {
        return value.get();
    }

    public void setValue (String _value)
    {
        this.value.set(_value);
    }
}
