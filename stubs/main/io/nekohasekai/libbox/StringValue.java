/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

public final class StringValue {
    private final String value;

    StringValue(String value) { this.value = value; }

    public String getValue() { return value; }
}
