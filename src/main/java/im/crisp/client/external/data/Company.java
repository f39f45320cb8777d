/*
 * Holds a company name; SocketClient.sendUserCompany serializes it with Gson as an object with a
 * single name member.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;

/**
 * The company of the user
 */
public final class Company {
    private final String name;

    /**
     * @param name Company name
     */
    public Company(@NonNull final String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return "Company{name=" + name + '}';
    }
}
