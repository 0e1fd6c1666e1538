/*
 * Byte-array key-value store on top of encrypting SharedPreferences. Each payload is Base64
 * encoded into a string before it is written, and decoded back after it is read. The constructor
 * chooses the backing preferences once. On KitKat and later it is a SecurePreferences over the
 * preferences file of the same name, keyed by a keystore secret key per file name. Below KitKat it
 * is a LegacySecurePreferences. Writes go through apply, so they return before reaching disk.
 */
package com.drateria.sdk.defaultdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.drateria.sdk.defaultdata.securepreferences.LegacySecurePreferences;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.security.SimpleAndroidKeyStore;

import java.util.Iterator;

import javax.crypto.SecretKey;

public class SecureKVStore implements IKVStore {

    private final SharedPreferences securePreferences;

    public SecureKVStore(Context context, String uniqueFileName) {
        this.securePreferences = initializeSecurePreferences(context, uniqueFileName);
    }

    @Override
    public boolean contains(String id) {
        return securePreferences.contains(id);
    }

    @Override
    public void create(String id, byte[] payload) {
        // create refuses duplicates and throws instead of overwriting; update below overwrites
        // unconditionally.
        if(contains(id)) {
            throw new IllegalStateException("Key " + id +" already exists.");
        }
        securePreferences.edit().putString(id, Base64.encodeToString(payload, Base64.DEFAULT)).apply();
    }

    @Override
    public byte[] read(String id) {
        String value;
        // A missing id and any exception during the lookup, such as a failed decryption, both come
        // back as null instead of propagating.
        try {
            value = securePreferences.getString(id,null);
            if(value==null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Base64.decode(value, Base64.DEFAULT);
    }

    @Override
    public void update(String id, byte[] payload) {
        securePreferences.edit().putString(id,Base64.encodeToString(payload, Base64.DEFAULT)).apply();
    }

    @Override
    public void delete(String... ids) {
        if(ids!=null && ids.length>0) {
            SharedPreferences.Editor editor = securePreferences.edit();
            for(String id:ids) {
                editor.remove(id);
            }
            editor.apply();
        }
    }

    /**
     * Each write already calls apply on its own editor, so this only applies an empty editor; the
     * sync flag is ignored.
     */
    @Override
    public void commit(boolean sync) {
        securePreferences.edit().apply();
    }

    public void purge() {
        securePreferences.edit().clear().apply();
    }

    /**
     * Ids come from getAll on the backing preferences; with SecurePreferences these are the hashed
     * stored keys, not the ids passed to create or update.
     */
    public Iterator<String> allIds() {
        return securePreferences.getAll().keySet().iterator();
    }

    private SharedPreferences initializeSecurePreferences(Context context, String fileName) {
        SharedPreferences securePreferences;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SecretKey secretKey;
            // One key per file name, so separate stores never share a key.
            String alias = "crypto_key_" + fileName; //must be same every run - used for the encryption key

            /*
            Creating the secretKey, use block for ~API23+
             */
            try {
                // API 23 and later use a keystore created without a context, and earlier versions
                // one built with the context. Both reuse the alias if it exists and create the key
                // only when it is absent.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    SimpleAndroidKeyStore androidKeystore = SimpleAndroidKeyStore.Impl.newInstance();
                    if (androidKeystore.containsAlias(alias)) {
                        secretKey = (SecretKey)androidKeystore.getKey(alias);
                    } else {
                        secretKey = androidKeystore.createSecretKey(alias);
                    }
                } else {
                    SimpleAndroidKeyStore androidKeystore = SimpleAndroidKeyStore.Impl.newInstance(context);
                    if (androidKeystore.containsAlias(alias)) {
                        secretKey = (SecretKey)androidKeystore.getKey(alias);
                    } else {
                        secretKey = androidKeystore.createSecretKey(alias);
                    }
                }

                SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                securePreferences = new SecurePreferences(sharedPreferences, secretKey);

            } catch (Exception e) {
                // Any keystore or setup failure makes the constructor throw, so no store is
                // returned without its key.
                throw new IllegalStateException("Could not create secure storage", e);
            }
        } else {
            securePreferences = new LegacySecurePreferences(context, context.getPackageName(), fileName);
        }

        return securePreferences;
    }
}
