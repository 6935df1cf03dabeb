/**
 * The main menu: its labels and the highlighted row.
 */
public final class MenuModel {

    /**
     * Rows 0 to 6 take menu texts 0 to 6 in the configured language; a missing text leaves that
     * row empty.
     */
    private String[] items = new String[7];
    private int selected = 0;

    public MenuModel() {
        Messages texts = new Messages("menu", new AppConfig().getValue("language"));
        for (int i = 0; i < items.length; i++) {
            items[i] = texts.getText(i);
        }
    }

    public final int getCount() {
        return items.length;
    }

    public final String getItem(int i) {
        return items[i];
    }

    public final void setItem(int i, String text) {
        items[i] = text;
    }

    public final int getSelected() {
        return selected;
    }

    public final void setSelected(int i) {
        selected = i;
    }

    public final void next() {
        // Wraps round: 6 becomes 0.
        selected = (selected + 1) % items.length;
    }

    public final void previous() {
        // Adding the length first keeps the operand non-negative, so 0 becomes 6 and never -1.
        selected = (selected + items.length - 1) % items.length;
    }
}
