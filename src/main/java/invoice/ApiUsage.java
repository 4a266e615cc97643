package invoice;

/**
 * How often one server call was asked for.
 */
public class ApiUsage {
    private final String name;
    private final int count;

    public ApiUsage(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
