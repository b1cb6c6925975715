/* Stand-in for the generated Mojo struct arc.mojom.SupportedLinksPackage: a package whose verified links changed. */
package org.chromium.arc.mojom;

public final class SupportedLinksPackage {
    public String packageName;
}
