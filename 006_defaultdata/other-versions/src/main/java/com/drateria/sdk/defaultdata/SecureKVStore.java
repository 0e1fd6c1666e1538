/*
 * Stores byte arrays as Base64 strings in one SharedPreferences chosen at construction: from API
 * 19 a SecurePreferences that hashes each id and encrypts each value, below that a
 * LegacySecurePreferences. Every IKVStore call goes straight to that object, so ids, existence
 * checks and removals follow its key handling.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.drateria.sdk.defaultdata.securepreferences.LegacySecurePreferences;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.security.MasterKeys;

import java.util.Iterator;

public class SecureKVStore implements IKVStore {

    private final SharedPreferences securePreferences;

    public SecureKVStore(Context context, String uniqueFileName) {
        securePreferences = initializeSecurePreferences(context, uniqueFileName);
    }

    @Override
    public boolean contains(String id) {
        return securePreferences.contains(id);
    }

    public void create(String id, byte[] data) {
        // create refuses an id already present, while update writes with no check, so creating an
        // existing id throws IllegalStateException and keeps the old value.
        if(contains(id)) {
            throw new IllegalStateException("Key " + id + " already exists.");
        }
        else {
            securePreferences.edit().putString(id, Base64.encodeToString(data, Base64.DEFAULT)).apply();
        }
    }

    @Override
    public byte[] read(String id) {
        String value;
        // SecurePreferences throws SecurityException when a stored value fails to decrypt, and
        // read then returns null as if the id were absent. Base64 decoding sits outside the try,
        // so its failures propagate.
        try {
            value = securePreferences.getString(id, null);
            if (value == null) {
                return null;
            }
        }
        catch (Exception e) {
            Timber.w(e, "Failed to retrieve key" + id + "from storage");
            return null;
        }
        byte[] valueRaw = Base64.decode(value, Base64.DEFAULT);
        return valueRaw;
    }

    @Override
    public void update(String id, byte[] data) {
        securePreferences.edit().putString(id, Base64.encodeToString(data, Base64.DEFAULT)).apply();
    }

    public void delete(String... id) {
        // A null or empty id array does nothing; otherwise all removals share one editor and a
        // single apply.
        if(id != null && id.length > 0) {
            SharedPreferences.Editor editor = securePreferences.edit();
            for(String idEntry : id)
                editor.remove(idEntry);
            editor.apply();
        }
    }

    @Override
    public void commit(boolean async) {
        securePreferences.edit().apply();
    }

    public void purge() {
        // With SecurePreferences, clear writes the wrapped data key back, so purge keeps that
        // entry and later stores on this file reuse the same key.
        securePreferences.edit().clear().apply();
    }

    public Iterator<String> allIds() {
        // With SecurePreferences these are the stored Base64 SHA-256 hashes, not the ids given to
        // create, and they include the wrapped data key entry.
        return securePreferences.getAll().keySet().iterator();
    }

    private SharedPreferences initializeSecurePreferences(Context context, String uniqueFileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String masterKeyAlias = uniqueFileName + "__prefs_master_key__";
            try {
                final String key;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The returned string becomes the Keystore alias in SecurePreferences.create;
                    // any failure here turns into IllegalStateException.
                    key = MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec(masterKeyAlias));
                } else {
                    // Only for devices KITKAT <= SDK < M
                    key = MasterKeys.getOrCreate(MasterKeys.createRSAMasterKeySpec(context, masterKeyAlias));
                }

                SharedPreferences prefs = context.getSharedPreferences(uniqueFileName, Context.MODE_PRIVATE);

                return SecurePreferences.create(prefs, key);

            } catch (Exception e) {
                //noinspection ConstantConditions
                throw new IllegalStateException("Could not create secure storage", e);
            }
        } else {
            // Use the legacy way of storing data
            return new LegacySecurePreferences(context, context.getPackageName(), uniqueFileName);
        }
    }
}
