package com.drateria.sdk.defaultdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.stubs.keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Security;

/** The data module start, then values stored, read back and deleted through SecureKVStore. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void storesReadsAndDeletesEncrypted() {
        Security.addProvider(new AndroidKeyStoreStandIn());
        Context ctx = RuntimeEnvironment.getApplication();
        new VeridiumSDKDataInitializer().initializeModule(ctx);

        IKVStore store = DataStorage.openStorage("templates");
        byte[] secret = "enrolled-template".getBytes(StandardCharsets.UTF_8);
        store.create("fourf-templates", secret);
        assertArrayEquals(secret, store.read("fourf-templates"));
        try {
            store.create("fourf-templates", secret);
            throw new AssertionError("create over an existing id");
        } catch (IllegalStateException expected) {
        }
        // a new store over the same file reads the values back with the same keystore key
        assertArrayEquals(secret, new SecureKVStore(ctx, "templates").read("fourf-templates"));
        // nothing is kept in plain text, neither the id nor the value
        String raw = ctx.getSharedPreferences("templates", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw.contains("fourf"));
        assertFalse(raw.contains("enrolled"));

        store.delete("fourf-templates");
        assertFalse(store.contains("fourf-templates"));
        assertNull(store.read("fourf-templates"));
        assertTrue(DataStorage.getDefaultStorage().contains("defaultStorage"));
    }
}
