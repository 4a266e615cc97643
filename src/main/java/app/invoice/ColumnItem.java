package app.invoice;

/**
 * One column of a bill template: its key, its fixed name, the heading printed for it, its place
 * among the columns and whether it is printed.
 */
public class ColumnItem {
    private final String key;
    private final String name;
    private String displayName;
    private int order;
    private boolean enabled;

    public ColumnItem(String key, String name, String displayName, int order, boolean enabled) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.order = order;
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
