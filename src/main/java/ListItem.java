/**
 * One row of the high-score list: a name and its value.
 */
public final class ListItem {

    public String name = "";
    public int value = 0;

    public final void set(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
