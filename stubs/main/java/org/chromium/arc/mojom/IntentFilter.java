/* Stand-in for the generated Mojo struct arc.mojom.IntentFilter: an Android intent filter of a package, for the host's app finder. */
package org.chromium.arc.mojom;

public final class IntentFilter {
    public String packageName;
    public String[] actions;
    public String[] categories;
    public String[] dataSchemes;
    public String[] mimeTypes;
    public AuthorityEntry[] dataAuthorities;
    public PatternMatcher[] dataPaths;
    public String activityName;
    public String activityLabel;
}
