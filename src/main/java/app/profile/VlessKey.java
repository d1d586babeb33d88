/*
 * Immutable value holding twelve connection settings for one link, from uuid, address and port
 * through name. Equality compares every field. hashCode folds the same fields in the same order,
 * so equal keys always hash alike. toString prints the fingerprint field under the label "fp",
 * matching the constructor's parameter name.
 */
package app.profile;

import kotlin.jvm.internal.Intrinsics;

public final class VlessKey {
    public final String uuid;
    public final String address;
    /**
     * A plain int compared by value; no range check is made here.
     */
    public final int port;
    public final String security;
    public final String sni;
    public final String pbk;
    public final String sid;
    public final String fingerprint;
    public final String type;
    public final String encryption;
    public final String flow;
    public final String name;

    /**
     * The fp argument is stored in fingerprint. uuid, address and name are not passed to checkNotNullParameter
     * here, unlike the other string fields.
     */
    public VlessKey(String uuid, String address, int port, String security, String sni, String pbk, String sid, String fp, String type, String encryption, String flow, String name) {
        Intrinsics.checkNotNullParameter(security, "security");
        Intrinsics.checkNotNullParameter(sni, "sni");
        Intrinsics.checkNotNullParameter(pbk, "pbk");
        Intrinsics.checkNotNullParameter(sid, "sid");
        Intrinsics.checkNotNullParameter(fp, "fp");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(encryption, "encryption");
        Intrinsics.checkNotNullParameter(flow, "flow");
        this.uuid = uuid;
        this.address = address;
        this.port = port;
        this.security = security;
        this.sni = sni;
        this.pbk = pbk;
        this.sid = sid;
        this.fingerprint = fp;
        this.type = type;
        this.encryption = encryption;
        this.flow = flow;
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VlessKey)) {
            return false;
        }
        VlessKey vlessKey = (VlessKey) obj;
        // Compares the fields in declaration order, and any difference, including name, makes the
        // keys unequal; Intrinsics.areEqual treats two nulls as equal.
        return Intrinsics.areEqual(this.uuid, vlessKey.uuid) && Intrinsics.areEqual(this.address, vlessKey.address) && this.port == vlessKey.port && Intrinsics.areEqual(this.security, vlessKey.security) && Intrinsics.areEqual(this.sni, vlessKey.sni) && Intrinsics.areEqual(this.pbk, vlessKey.pbk) && Intrinsics.areEqual(this.sid, vlessKey.sid) && Intrinsics.areEqual(this.fingerprint, vlessKey.fingerprint) && Intrinsics.areEqual(this.type, vlessKey.type) && Intrinsics.areEqual(this.encryption, vlessKey.encryption) && Intrinsics.areEqual(this.flow, vlessKey.flow) && Intrinsics.areEqual(this.name, vlessKey.name);
    }

    @Override
    public final int hashCode() {
        // Each step adds the next field's hash and multiplies by 31, and name is added last
        // without a multiply. Integer.hashCode of the port is the port value itself.
        int hash = this.uuid.hashCode() * 31;
        hash = (this.address.hashCode() + hash) * 31;
        hash = (Integer.hashCode(this.port) + hash) * 31;
        hash = (this.security.hashCode() + hash) * 31;
        hash = (this.sni.hashCode() + hash) * 31;
        hash = (this.pbk.hashCode() + hash) * 31;
        hash = (this.sid.hashCode() + hash) * 31;
        hash = (this.fingerprint.hashCode() + hash) * 31;
        hash = (this.type.hashCode() + hash) * 31;
        hash = (this.encryption.hashCode() + hash) * 31;
        hash = (this.flow.hashCode() + hash) * 31;
        return this.name.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "VlessKey(uuid=" + this.uuid + ", address=" + this.address + ", port=" + this.port + ", security=" + this.security + ", sni=" + this.sni + ", pbk=" + this.pbk + ", sid=" + this.sid + ", fp=" + this.fingerprint + ", type=" + this.type + ", encryption=" + this.encryption + ", flow=" + this.flow + ", name=" + this.name + ")";
    }
}
