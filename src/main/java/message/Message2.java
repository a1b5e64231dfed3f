/*
 * An immutable message holding one optional Payload, built through Builder; toByteArray hands the
 * whole message to M_2.a.
 */
package message;

import com.google.firebase.messaging.M_2;

public final class Message2  {
    /**
     * Shared instance built with no payload, so its getPayload returns null.
     */
    private static final Message2 DEFAULT = new Builder().build();

    private final Payload payload;

    Message2(Payload payload) {
        this.payload = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Payload getPayload() {
        return payload;
    }

    public byte[] toByteArray() {
        return M_2.a(this);
    }

    public static final class Builder {
        private Payload payload = null;

        Builder() {

        }

        /**
         * Each call creates a new Message2 from the current payload, so one builder can produce
         * several messages.
         */
        public Message2 build() {
            return new Message2(payload);
        }

        public Builder setPayload(Payload payload) {
            this.payload = payload;
            return this;
        }

    }

}
