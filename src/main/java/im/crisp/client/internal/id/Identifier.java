/*
 * Holds the enum of unique id prefixes, whose only constant maps to the string "message".
 */
package im.crisp.client.internal.id;

import androidx.annotation.NonNull;

public final class Identifier {

    /**
     * The prefixes of the unique ids.
     */
    public enum IdPrefixType {
        MESSAGE("message");

        private final String value;

        IdPrefixType(@NonNull String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }
}
