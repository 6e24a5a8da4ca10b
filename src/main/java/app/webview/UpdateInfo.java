/*
 * Value type for an offered update: version string, download URL and expected SHA-256 digest.
 * Equality, hashing and toString all cover the three fields.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final String version;
    public final String url;
    public final String sha256;

    public UpdateInfo(String version, String url, String sha256) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        return Intrinsics.areEqual(this.version, updateInfo.version) && Intrinsics.areEqual(this.url, updateInfo.url) && Intrinsics.areEqual(this.sha256, updateInfo.sha256);
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on each field directly, so all three must be non-null. The result is
        // (version·31 + url)·31 + sha256, using each field's hash.
        return this.sha256.hashCode() + (((this.url.hashCode() + (this.version.hashCode() * 31)) * 31) + 0);
    }

    @Override
    public final String toString() {
        return "UpdateInfo(version=" + this.version + ", url=" + this.url + ", sha256=" + this.sha256 + ")";
    }
}
