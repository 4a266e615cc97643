/*
 * Stock entry whose descriptive values are fixed at construction, while three values can change as
 * the entry moves between device and server: the server token, the sync status and the device row
 * id. The last two are not constructor arguments, so a new entry starts with status 0 and a null
 * id until setSyncStatus and setId are called.
 */
package app.invoice;

/**
 * One stock entry of a product (a purchase, sale or adjustment), with the token the server gave it.
 */
public class InventoryItem {
    private final String productToken;
    private final String generatorId;
    private final String type;
    /**
     * A double, so fractional quantities are kept as given, while the price stays as text.
     */
    private final double quantity;
    private final String price;
    private final String description;
    private final String inventoryDate;
    private final String localDate;
    private final String batchNumber;
    private final String expiry;
    /**
     * Not final, so the token can be unknown when the entry is made and set later through
     * setInventoryToken once the server has given one.
     */
    private String inventoryToken;

    public InventoryItem(String productToken, String generatorId, String type, double quantity,
                         String price, String description, String inventoryDate, String localDate,
                         String batchNumber, String expiry, String inventoryToken) {
        this.productToken = productToken;
        this.generatorId = generatorId;
        this.type = type;
        this.quantity = quantity;
        this.price = price;
        this.description = description;
        this.inventoryDate = inventoryDate;
        this.localDate = localDate;
        this.batchNumber = batchNumber;
        this.expiry = expiry;
        this.inventoryToken = inventoryToken;
    }

    public String getProductToken() {
        return productToken;
    }

    public String getGeneratorId() {
        return generatorId;
    }

    public String getType() {
        return type;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getInventoryDate() {
        return inventoryDate;
    }

    public String getLocalDate() {
        return localDate;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getInventoryToken() {
        return inventoryToken;
    }

    public void setInventoryToken(String inventoryToken) {
        this.inventoryToken = inventoryToken;
    }

    /** 0 not yet on the server, 1 synced, 2 to delete there. */
    private int syncStatus;

    /** The token the server gave the entry. */
    public String getToken() {
        // Reads the same field as getInventoryToken, so the two always agree.
        return inventoryToken;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    /** The row id of the entry on the device. */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
