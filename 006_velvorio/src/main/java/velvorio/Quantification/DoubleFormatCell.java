package velvorio.Quantification;

import javafx.scene.control.TableCell;

/**
 * Formats TableColumn cells (TableView) containing doubles. Allows dynamic
 * setting of number of digits to show. A null item in a non-empty cell is
 * shown as zero; empty cells show an empty string.
 */
class DoubleFormatCell extends TableCell<String, Double> {

    /**
     * Number of digits to show
     */
    private int digits = 2;
    /**
     * Part of template to print out %.(number of digits)f
     */
    String formatTemplate = "%.";

    public DoubleFormatCell(int numDigits) {
        digits = numDigits;
    }

    /**
     * Takes effect on the next updateItem call. Text already shown is not reformatted.
     */
    public void UpdateDigits(int newDigits) {
        digits = newDigits;
    }

    /**
     * super.updateItem must run first so the cell's empty and item state is current before the
     * text is set.
     */
    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);

        if (!empty && null == item) {
            item = 0.0;
        }

        setText(item == null ? "" : String.format(getTemplateString(), item));
    }

    /**
     * With digits = 3 the template is "%.3f", so 2.5 shows as "2.500".
     */
    private String getTemplateString() {
        String digitStr = String.format("%d", digits);
        return "%." + digitStr + "f";
    }
}
