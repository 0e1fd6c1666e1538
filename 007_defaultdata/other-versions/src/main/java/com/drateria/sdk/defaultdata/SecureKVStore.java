/*
 * Implements IKVStore on a SecurePreferences instance, storing each byte array as a Base64 string
 * under its identifier. The preferences object and one shared pending editor are each created
 * lazily with double-checked locking on the class. create queues a write in that editor, and
 * commit flushes it, with apply when async and commit otherwise, then drops it so the next write
 * opens a fresh editor.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.drateria.sdk.core.data.persistence.IKVStore;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;

import java.security.InvalidParameterException;
import java.util.Iterator;

public class SecureKVStore implements IKVStore {

    private String mFileName = "aocm.xml";

    private final Context context;

    public SecureKVStore(Context context, String name) {
        this.context = context;
        mFileName = name;
    }

    /**
     * Volatile so that the unlocked null checks see an instance fully published by another thread.
     */
    private volatile SharedPreferences securePreferences;
    private volatile SharedPreferences.Editor editor;

    @Override
    public boolean contains(String identifier) {
        return getSharedPreferences().contains(identifier);
    }

    /**
     * Throws IllegalStateException for an existing key, then commits synchronously.
     */
    public void create(String identifier, byte[] data) {
        if (contains(identifier))
            throw new IllegalStateException("Key " + identifier + " already exists.");
        openSharedPreferences().putString(identifier, Base64.encodeToString(data, Base64.DEFAULT));
        commit(false);
    }

    @Override
    public byte[] read(String identifier) {
        if (contains(identifier)) {
            final String retString;
            try {
                retString = getSharedPreferences().getString(identifier, null);
                if (retString == null)
                    return null;
            } catch (Exception ex) {
                // Any exception while reading the value is reported as a missing entry.
                return null;
            }
            return Base64.decode(retString, Base64.DEFAULT);
        }
        return null;
    }

    @Override
    public void update(String identifier, byte[] data) {
        // Deleting first is needed because create refuses keys that already exist.
        if (contains(identifier)) {
            delete(identifier);
        }
        create(identifier, data);
    }

    public void delete(String identifier) {
        // Commits the shared editor immediately, so any other writes queued in it are saved at the
        // same time.
        openSharedPreferences().remove(identifier).commit();
    }


    @Override
    public void commit(boolean asyncCommit) {
        // The unlocked check skips locking when nothing is pending; it is repeated inside because
        // another thread may have flushed and cleared the editor meanwhile.
        if (editor != null) {
            synchronized (SecureKVStore.class) {
                if (editor != null) {
                    if (asyncCommit)
                        editor.apply();
                    else
                        editor.commit();
                    editor = null;
                }
            }
        }
    }

    public void purge() {
        // Dropping the editor first makes the clear use a fresh editor, so writes queued in the
        // old one are discarded rather than committed.
        editor = null;
        openSharedPreferences().clear().commit();
        editor = null;

    }

    public Iterator<String> allIds() {
        return getSharedPreferences().getAll().keySet().iterator();
    }

    private SharedPreferences.Editor openSharedPreferences() {
        // Reading the volatile field once means the fast path returns a non-null editor even if
        // another thread clears the field at the same moment.
        SharedPreferences.Editor current = editor;
        if (current != null)
            return current;
        synchronized (SecureKVStore.class) {
            if (editor == null) {
                editor = getSharedPreferences().edit();
            }
            return editor;
        }
    }


    private SharedPreferences getSharedPreferences() {
        if (context != null) {
            if (securePreferences == null) {
                synchronized (SecureKVStore.class) {
                    if (securePreferences == null) {
                        // The preferences are named after the app package and use the file name
                        // given to the constructor.
                        securePreferences = new SecurePreferences(context, context.getPackageName(), mFileName);
                    }
                }
            }
            return securePreferences;
        } else throw new InvalidParameterException("Context not set.");
    }
}
