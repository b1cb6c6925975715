/*
 * Applies backup settings received over a Mojo connection: setBackupEnabled records in
 * Settings.Secure that the user is full-data-backup aware and whether backup is managed, then
 * turns the backup manager on or off through its binder interface. The settings writes happen
 * before the manager lookup, so they persist even if the backup service is missing or the call
 * fails. close and onConnectionError only log.
 */
package org.chromium.arc.intent_helper;

import android.app.backup.IBackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import org.chromium.arc.mojom.BackupSettingsInstance;
import org.chromium.mojo.system.MojoException;

/**
 * The BackupSettingsInstance implementation.
 */
public class BackupSettingsInstanceImpl implements BackupSettingsInstance {
    private static final String TAG = "BackupSettingsInstance";

    private ContentResolver mContentResolver;

    BackupSettingsInstanceImpl(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    // org.chromium.arc.mojom.BackupSettingsInstance
    @Override
    public void setBackupEnabled(boolean isBackupEnabled, boolean isManaged) {
        Log.d(TAG, "setBackupEnabled enabled=" + isBackupEnabled
                + " managed=" + isManaged);

        // Always written as 1, whatever isBackupEnabled is.
        Settings.Secure.putInt(mContentResolver, "user_full_data_backup_aware", 1);

        // isManaged is stored under "backup_managed" as 1 or 0.
        Settings.Secure.putInt(mContentResolver, "backup_managed",
                isManaged ? 1 : 0);

        IBackupManager backupManager = IBackupManager.Stub.asInterface(
                ServiceManager.getService(Context.BACKUP_SERVICE));
        // asInterface yields null when ServiceManager has no backup service registered, so the
        // enable call is skipped.
        if (backupManager == null) {
            Log.e(TAG, "Backup service is null");
            return;
        }
        try {
            backupManager.setBackupEnabled(isBackupEnabled);
        } catch (RemoteException e) {
            Log.e(TAG, "Error communicating with BackupManager");
            return;
        }
    }

    // org.chromium.arc.mojom.BackupSettingsInstance
    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
    }

    // MojoException.ErrorHandler
    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "Mojo connection error", e);
    }
}
