package app.invoice;

/**
 * One entry of a home-screen grid: the id its click is dispatched on, its icon and its title.
 */
public class GridMenuItem {
    private final int id;
    private final int icon;
    private final String title;

    public GridMenuItem(int id, int icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
