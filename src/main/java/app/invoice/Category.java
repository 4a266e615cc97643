package app.invoice;

/** A product category of the catalogue, by name. */
public class Category {
    private final String name;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
