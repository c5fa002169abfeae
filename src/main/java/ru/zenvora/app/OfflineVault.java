/*
 * Keeps one verified offline lease, sealed under an Android Keystore AES key, in no-backup
 * storage, together with a per-install device id. save checks that the clean elapsed mark is
 * recent, verifies the envelope with a nonce, then seals a record of the envelope, account, issue
 * time, elapsed mark and boot count. load opens that record, rebuilds the current time through
 * OfflineTime and verifies again. On any load failure it wipes the file and the key. The record
 * methods are synchronized on the vault, so they take turns on the same file.
 */
package ru.zenvora.app;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

final class OfflineVault {
    private final Context context;
    private final OfflineLease verifier;
    private final AtomicFile file;
    private final String alias;
    private final byte[] aad;
    private final String device;

    OfflineVault(Context context, OfflineLease verifier, String scope) throws Exception {
        this.context = context;
        this.verifier = verifier;
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "offline-menu.v1.aes"));
        alias = context.getPackageName() + ".offline.v1";
        // Both seal and open receive this value, built from the package alias and scope.
        aad = (alias + "|" + scope).getBytes(StandardCharsets.UTF_8);
        AtomicFile identity = new AtomicFile(new File(
                context.getNoBackupFilesDir(), "offline-install.v1"));
        // The install id is made once from 32 random bytes and reused afterwards; a stored id that
        // is not 64 lowercase hex characters makes construction throw.
        if (identity.getBaseFile().exists()) {
            device = new String(read(identity.openRead(), 128), StandardCharsets.US_ASCII);
        } else {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            device = OfflineLease.hex(bytes);
            atomic(identity, device.getBytes(StandardCharsets.US_ASCII));
        }
        if (!device.matches("[a-f0-9]{64}")) throw new SecurityException();
    }

    String device() {
        return device;
    }

    private long boot() {
        // Yields -1 when the setting is absent, which save and OfflineTime both reject.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            // Only save creates the key; load passes false, so a missing key throws and load wipes
            // the record.
            if (!create) throw new SecurityException();
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(alias, null);
    }

    synchronized void clear() {
        // The base file and its .bak and .new siblings are all checked, and the Keystore entry's
        // absence is confirmed, so any leftover reports offline_clear_failed.
        file.delete();
        if (file.getBaseFile().exists()
                || new File(file.getBaseFile() + ".bak").exists()
                || new File(file.getBaseFile() + ".new").exists()) {
            throw new SecurityException("offline_clear_failed");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
            if (keyStore.containsAlias(alias)) throw new SecurityException();
        } catch (Exception error) {
            throw new SecurityException("offline_clear_failed");
        }
    }

    synchronized void save(
            String envelope,
            String account,
            long cleanElapsedMilliseconds,
            String configuredNonce)
            throws Exception {
        long currentElapsedMilliseconds = SystemClock.elapsedRealtime();
        long currentBootCount = boot();
        // The clean mark may not be in the future or more than 60,000 ms old.
        if (currentBootCount < 0
                || cleanElapsedMilliseconds < 0
                || currentElapsedMilliseconds < cleanElapsedMilliseconds
                || currentElapsedMilliseconds - cleanElapsedMilliseconds > 60_000) {
            throw new SecurityException();
        }
        // iat is read before verification only to build the time handed to verify, which then
        // checks signature and claims; with a mark 30,000 ms old, now is iat + 30.
        long issued = OfflineLease.number(new JSONObject(new String(
                Base64.getUrlDecoder().decode(
                        new JSONObject(envelope).getString("lease").split("\\.")[1]),
                StandardCharsets.UTF_8)), "iat");
        if (configuredNonce == null) throw new SecurityException();
        OfflineLease.Verified result = verifier.verify(
                envelope,
                account,
                device,
                issued + (currentElapsedMilliseconds - cleanElapsedMilliseconds) / 1000,
                configuredNonce);
        // Storing the clean mark rather than the current reading lets OfflineTime later measure
        // from the same reference that verify used here.
        JSONObject record = new JSONObject()
                .put("envelope", envelope)
                .put("account", result.account)
                .put("issued", issued)
                .put("elapsed", cleanElapsedMilliseconds)
                .put("boot", currentBootCount);
        atomic(file, OfflineCipher.seal(record.toString().getBytes(StandardCharsets.UTF_8), key(true), aad));
    }

    synchronized JSONObject load() throws Exception {
        if (!file.getBaseFile().exists()) return new JSONObject().put("state", "missing");
        try {
            JSONObject record = new JSONObject(OfflineLease.utf8(OfflineCipher.open(
                    read(file.openRead(), 3_100_000), key(false), aad)));
            long observedSeconds = OfflineTime.now(
                    record.getLong("issued"),
                    record.getLong("elapsed"),
                    record.getLong("boot"),
                    SystemClock.elapsedRealtime(),
                    boot());
            // Re-verification uses the rebuilt time and no nonce, so expiry or a different device
            // id fails here.
            OfflineLease.Verified verified = verifier.verify(
                    record.getString("envelope"),
                    record.getString("account"),
                    device,
                    observedSeconds);
            return new JSONObject()
                    .put("state", "ready")
                    .put("data", new JSONObject(verified.payload))
                    .put("now", observedSeconds * 1000)
                    .put("saved_at", verified.issued * 1000)
                    .put("expires_at", verified.expires * 1000);
        } catch (Exception error) {
            // If clear itself throws, that SecurityException escapes instead of the locked result.
            clear();
            return new JSONObject().put("state", "locked");
        }
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            // Both limits are checked after each chunk arrives, and the deadline counts from the
            // start of the whole read.
            long deadline = System.nanoTime() + 30_000_000_000L;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > limit || System.nanoTime() > deadline) {
                    throw new IOException("bounded_response");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void atomic(AtomicFile file, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException error) {
            // failWrite drops the partial write and keeps the previous file, then the error is
            // rethrown.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
