/* Stand-in for the VPN core (sing-box's libbox, not served): only the members this app calls. */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class PrefixIterator {
    private final Iterator<Prefix> iterator;

    PrefixIterator(List<Prefix> prefixes) { iterator = prefixes.iterator(); }

    public boolean hasNext() { return iterator.hasNext(); }

    public Prefix next() { return iterator.next(); }
}
