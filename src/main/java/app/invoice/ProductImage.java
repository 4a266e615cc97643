package app.invoice;

/**
 * One image of a product: the product token and the image index.
 */
public class ProductImage {
    private final String productToken;
    private final int imageIndex;

    public ProductImage(String productToken, int imageIndex) {
        this.productToken = productToken;
        this.imageIndex = imageIndex;
    }

    public String getProductToken() {
        return productToken;
    }

    public int getImageIndex() {
        return imageIndex;
    }
}
