/*
 * Immutable holder of one feedback entry: the constructor sets content, rating and type once, and
 * the getters only read them back, with the rating kept as text.
 */
package app.invoice;

/**
 * One feedback entry: its text, rating and type.
 */
public class CategoryRequest {
    private final String content;
    private final String rating;
    private final String type;

    public CategoryRequest(String content, String rating, String type) {
        this.content = content;
        this.rating = rating;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public String getRating() {
        return rating;
    }

    public String getType() {
        return type;
    }
}
