/*
 * Immutable event record holding a code, a payload, a priority and optional product data, with
 * value-based equality and hashing. The constructor rejects a null payload or priority, so equals,
 * hashCode and toString use those two directly, while a null code or productData is compared
 * null-safely.
 */
package app.event;

final class EventValue extends Event {

    private final Integer code;
    private final Object payload;
    private final Priority priority;
    private final ProductData productData;

    /**
     * Throws NullPointerException with a message naming the missing field; a null code or
     * productData is stored as is.
     */
    EventValue(Integer code, Object payload, Priority priority,
               ProductData productData) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
        this.productData = productData;
    }

    /**
     * Event code.
     * @return The event code.
     */

    @Override
    public Integer getCode() {
        return code;
    }

    /**
     * The original event payload.
     *
     * @return The payload.
     */

    @Override
    public Object getPayload() {
        return payload;
    }

    /**
     * The priority of the event.
     *
     * @return {@link Priority}
     */

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public ProductData getProductData() {
        return productData;
    }

    @Override
    public String toString() {
        return "Event{" +
                "code=" + code +
                ", payload=" + payload +
                ", priority=" + priority +
                ", productData=" + productData +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any Event, not only this class, and compares through the getters, so another
        // Event implementation with equal field values compares equal from this side.
        if (o instanceof Event) {
            Event that = (Event) o;
            return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
                    && (this.payload.equals(that.getPayload()))
                    && (this.priority.equals(that.getPriority()))
                    && ((this.productData == null) ? (that.getProductData() == null) : this.productData.equals(that.getProductData()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiply-then-xor hash over the four fields in declaration order, with 0 for a null
        // field, consistent with the fields equals compares; reordering the steps changes every
        // hash.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        h *= 1000003;
        h ^= (productData == null) ? 0 : productData.hashCode();
        return h;
    }
}
