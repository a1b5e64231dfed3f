/*
 * Immutable holder for a possibly null product id, with equality and hashing based on that id
 * alone.
 */
package app.event;

final class ProductIdData extends ProductData {

    private final Integer productId;

    ProductIdData(Integer productId) {
        this.productId = productId;
    }

    /**
     * Product id associated with the event.
     *
     * @return The product id.
     */

    @Override
    public Integer getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductData{" +
                "productId=" + productId +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any ProductData and compares getProductId null-safely, so two holders with null
        // ids are equal.
        if (o instanceof ProductData) {
            ProductData that = (ProductData) o;
            return ((this.productId == null)
                    ? (that.getProductId() == null)
                    : this.productId.equals(that.getProductId()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same multiply-xor scheme as EventValue: a null id hashes to 1000003, and id 5 hashes to
        // 1000003 ^ 5 = 1000006.
        int h = 1;
        h *= 1000003;
        h ^= (productId == null) ? 0 : productId.hashCode();
        return h;
    }
}
