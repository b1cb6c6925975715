/* Stand-in for the Mojo mojo_base.mojom.FilePath struct: a file path as a string. */
package org.chromium.mojo_base.mojom;

public final class FilePath {
    public String path;
}
