package app.invoice;

/**
 * A shopper's review of the catalogue: name, rating, text and when it was last updated (seconds).
 */
public class Review {
    private final String name;
    private final int rating;
    private final String review;
    private final long updateDate;

    public Review(String name, int rating, String review, long updateDate) {
        this.name = name;
        this.rating = rating;
        this.review = review;
        this.updateDate = updateDate;
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return review;
    }

    public long getDate() {
        return updateDate;
    }
}
