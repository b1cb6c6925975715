/* Stand-in for the generated Mojo struct arc.mojom.PatternMatcher: an intent filter's data path and its pattern type. */
package org.chromium.arc.mojom;

public final class PatternMatcher {
    public String pattern;
    public int type;
}
