package invoice;

/**
 * The stock figures of a product from its stock entries (quantities above zero came in, below zero
 * went out): what was bought and sold, what the stock in hand is worth at the selling price and
 * what it cost.
 */
public class InventorySummary {
    private final double totalPurchase;
    private final double totalSale;
    private final double stockValue;
    private final double cost;
    private final double saleValue;
    private final int count;

    public InventorySummary(double totalPurchase, double totalSale, double stockValue, double cost, double saleValue,
                            int count) {
        this.totalPurchase = totalPurchase;
        this.totalSale = totalSale;
        this.stockValue = stockValue;
        this.cost = cost;
        this.saleValue = saleValue;
        this.count = count;
    }

    /** The amount paid for the stock that came in (quantity times price). */
    public double getTotalPurchase() {
        return totalPurchase;
    }

    /** The amount the stock that went out was sold for. */
    public double getTotalSale() {
        return totalSale;
    }

    /** The stock in hand at the product's selling price. */
    public double getStockValue() {
        return stockValue;
    }

    /** The stock in hand at the average price it was bought for. */
    public double getCost() {
        return cost;
    }

    /** What the sales brought in over the average price the sold stock was bought for. */
    public double getSaleValue() {
        return saleValue;
    }

    /** The number of stock entries. */
    public int getCount() {
        return count;
    }
}
