/* Stand-in for the Mojo mojo_base.mojom.SafeBaseName struct: a file name with no directory. */
package org.chromium.mojo_base.mojom;

public final class SafeBaseName {
    public FilePath path;
}
