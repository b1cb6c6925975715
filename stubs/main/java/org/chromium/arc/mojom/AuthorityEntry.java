/* Stand-in for the generated Mojo struct arc.mojom.AuthorityEntry: an intent filter's data authority. */
package org.chromium.arc.mojom;

public final class AuthorityEntry {
    public String host;
    public int port;
}
