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

    public String getToken() {
        return productToken;
    }

    /** The image's place among the product's images, which tells its versions apart. */
    public int getVersion() {
        return imageIndex;
    }

    /** The image file's name in the product image folder: token_index. */
    public String getFileName() {
        return productToken + "_" + imageIndex;
    }
}
