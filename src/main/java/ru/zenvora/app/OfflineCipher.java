/*
 * Seals and opens byte arrays with AES-GCM, binding the additional authenticated data given by the
 * caller. The sealed blob starts with a format byte, then the 12-byte IV, then ciphertext with its
 * tag. open must get the same key and AAD that seal used, or doFinal throws.
 */
package ru.zenvora.app;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class OfflineCipher {
  // Layout: format version byte (1), 12-byte IV, then ciphertext with GCM tag.
  static byte[] seal(byte[] data, SecretKey key, byte[] aad) throws Exception {
    if (data.length > 3_000_000) throw new SecurityException();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Encrypting without a parameter spec lets the provider pick a random IV, which is then
    // checked for 12 bytes.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(aad);
    byte[] encrypted = cipher.doFinal(data);
    byte[] iv = cipher.getIV();
    if (iv.length != 12) throw new SecurityException();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(1);
    output.write(iv);
    output.write(encrypted);
    return output.toByteArray();
  }

  static byte[] open(byte[] blob, SecretKey key, byte[] aad) throws Exception {
    // The 30-byte minimum is the version byte, 12-byte IV and 16-byte tag plus one byte of
    // ciphertext; the upper bound leaves room over seal's 3,000,000-byte input limit.
    if (blob.length < 30 || blob.length > 3_100_000 || blob[0] != 1) throw new SecurityException();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128-bit tag, with the IV read from bytes 1 through 12 of the blob.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 1, 12));
    cipher.updateAAD(aad);
    return cipher.doFinal(blob, 13, blob.length - 13);
  }
}
