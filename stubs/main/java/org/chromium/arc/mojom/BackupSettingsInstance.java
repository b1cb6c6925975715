/* Stand-in for the generated Mojo interface arc.mojom.BackupSettingsInstance. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

public interface BackupSettingsInstance extends Interface {
    void setBackupEnabled(boolean enabled, boolean managed);
}
