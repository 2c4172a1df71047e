package velvorio.Quantification;

import javafx.scene.control.TableCell;

/**
 * Formats TableColumn cells (TableView) containing the seconds since the start
 * of a series as a time, h:mm:ss. A null item in a non-empty cell is shown as
 * zero; empty cells show an empty string.
 */
class TimeFormatCell extends TableCell<String, Integer> {

    @Override
    protected void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);

        if (!empty && null == item) {
            item = 0;
        }

        // For example, 3725 seconds shows as "1:02:05".
        setText(item == null ? "" : String.format("%d:%02d:%02d", item / 3600, (item % 3600) / 60, item % 60));
    }
}
