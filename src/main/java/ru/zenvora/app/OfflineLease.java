/*
 * Verifies an offline lease: a JSON envelope holding an RS256 compact token and a base64url
 * payload, checked against one pinned RSA key and issuer fixed at construction. verify checks the
 * envelope shape, then the token header and signature, then the claims against the expected
 * account, device, optional nonce and a supplied current time. Last, the payload must hash to the
 * signed bundle_sha256 and have the expected bundle shape. The static helpers for strict decoding
 * and type checks are also used by the vault, and every rejection surfaces as an exception.
 */
package ru.zenvora.app;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class OfflineLease {
    /**
     * Base64url of 2,000,000 bytes is 2,666,667 characters; with a lease of at most 8,192
     * characters that still fits under MAX_ENVELOPE.
     */
    static final int MAX_PAYLOAD = 2_000_000;
    static final int MAX_ENVELOPE = 2_700_000;

    private final PublicKey key;
    private final String kid;
    private final String issuer;

    OfflineLease(byte[] publicPem, String offlineIssuer) throws Exception {
        if (publicPem.length > 16_384) throw new SecurityException();
        String pem = new String(publicPem, StandardCharsets.US_ASCII);
        // The PEM must be at most 16,384 bytes and framed by exact markers with LF endings, so
        // CRLF text or anything outside the markers fails.
        if (!pem.startsWith("-----BEGIN PUBLIC KEY-----\n")
                || !pem.endsWith("-----END PUBLIC KEY-----\n")) {
            throw new SecurityException();
        }
        String encoded = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 3072) {
            throw new SecurityException();
        }
        // The key id is the first 24 hex characters of SHA-256 over the raw PEM bytes, so even a
        // whitespace change gives a different id that token headers must match.
        kid = hex(MessageDigest.getInstance("SHA-256").digest(publicPem)).substring(0, 24);
        issuer = offlineIssuer;
    }

    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 maps the signed byte to 0..255, so -1 becomes "ff" and output is always
        // two lowercase digits per byte.
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }

    static byte[] decode(String value, int limit) {
        // (limit * 4 + 2) / 3 is the longest unpadded base64url text for limit bytes, e.g. 2,048
        // bytes allow 2,731 characters; the character class also rejects padding and the standard
        // alphabet.
        if (value.isEmpty() || value.length() > (limit * 4 + 2) / 3 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new SecurityException();
        }
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        // The re-encoding must reproduce the input exactly, which rejects non-canonical text such
        // as a last character with nonzero unused bits.
        if (decoded.length > limit
                || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value)) {
            throw new SecurityException();
        }
        return decoded;
    }

    static String utf8(byte[] value) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value))
                .toString();
    }

    static String uuid(Object value) {
        if (!(value instanceof String) || !((String) value).matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
            throw new SecurityException();
        }
        return (String) value;
    }

    static long number(JSONObject item, String key) throws Exception {
        Object value = item.get(key);
        // Only integers parsed as Integer or Long count; decimals, strings and booleans throw, and
        // the value must lie in 0..4,102,444,800.
        if (!(value instanceof Integer || value instanceof Long)) throw new SecurityException();
        long result = ((Number) value).longValue();
        if (result < 0 || result > 4_102_444_800L) throw new SecurityException();
        return result;
    }

    static void keys(JSONObject item, String... expected) {
        // Equal size plus presence of every expected name means exactly these members, so any
        // extra member is rejected.
        if (item.length() != expected.length) throw new SecurityException();
        for (String key : expected) if (!item.has(key)) throw new SecurityException();
    }

    Verified verify(String envelopeText, String expectedAccount, String deviceId, long nowSeconds) throws Exception {
        return verify(envelopeText, expectedAccount, deviceId, nowSeconds, null);
    }

    Verified verify(String envelopeText, String expectedAccount, String deviceId, long nowSeconds, String expectedNonce)
            throws Exception {
        if (envelopeText.length() > MAX_ENVELOPE || !deviceId.matches("[a-f0-9]{64}")) throw new SecurityException();
        JSONObject envelope = new JSONObject(envelopeText);
        keys(envelope, "schema_version", "lease", "payload");
        if (number(envelope, "schema_version") != 1) throw new SecurityException();
        String lease = envelope.getString("lease");
        if (lease.length() > 8192) throw new SecurityException();
        // The -1 limit keeps trailing empty segments, so "a.b." gives three parts and the empty
        // signature is rejected by decode.
        String[] parts = lease.split("\\.", -1);
        if (parts.length != 3) throw new SecurityException();
        JSONObject header = new JSONObject(utf8(decode(parts[0], 2048)));
        keys(header, "alg", "typ", "kid");
        if (!"RS256".equals(header.get("alg"))
                || !"zenvora-offline-lease+jwt".equals(header.get("typ"))
                || !kid.equals(header.get("kid"))) {
            throw new SecurityException();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        // The signed input is the header and claims text exactly as received, joined by a dot.
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(decode(parts[2], 1024))) throw new SecurityException();
        JSONObject claims = new JSONObject(utf8(decode(parts[1], 6000)));
        // A non-null nonce must itself be 64 lowercase hex characters and equal the nonce claim;
        // null skips the nonce check.
        if (expectedNonce != null
                && (!expectedNonce.matches("[a-f0-9]{64}") || !expectedNonce.equals(claims.opt("nonce")))) {
            throw new SecurityException();
        }
        String account = uuid(claims.get("sub"));
        uuid(claims.get("jti"));
        long issued = number(claims, "iat"), expires = number(claims, "exp");
        // nbf must equal iat, exp - iat must be positive and at most 1,209,600 seconds (14 days),
        // and now must lie in [iat, exp): with iat 1,000 and exp 2,000, now 1,999 passes and 2,000
        // fails. A null expectedAccount skips the account match.
        if (number(claims, "v") != 1 || !issuer.equals(claims.get("iss"))
                || !"zenvora-android-offline-v1".equals(claims.get("aud"))
                || !deviceId.equals(claims.get("device")) || !"read-only".equals(claims.get("mode"))
                || (expectedAccount != null && !uuid(expectedAccount).equals(account))
                || number(claims, "nbf") != issued || expires <= issued
                || expires - issued > 1_209_600 || nowSeconds < issued || nowSeconds >= expires) {
            throw new SecurityException();
        }
        byte[] payloadBytes = decode(envelope.getString("payload"), MAX_PAYLOAD);
        String payloadHash = claims.getString("bundle_sha256");
        // The claim must first match lowercase hex, so an uppercase hash fails instead of
        // matching.
        if (!payloadHash.matches("[a-f0-9]{64}") || !MessageDigest.isEqual(
                hex(MessageDigest.getInstance("SHA-256").digest(payloadBytes))
                        .getBytes(StandardCharsets.US_ASCII),
                payloadHash.getBytes(StandardCharsets.US_ASCII))) {
            throw new SecurityException();
        }
        String payloadText = utf8(payloadBytes);
        JSONObject bundle = new JSONObject(payloadText);
        // The bundle must be version 1 with profile_revision of at least 1, belong to the lease
        // subject, and hold exactly two weeks entries and sixteen carts members.
        if (number(bundle, "version") != 1 || number(bundle, "profile_revision") < 1
                || !account.equals(bundle.get("account_id"))
                || bundle.getJSONArray("weeks").length() != 2 || bundle.getJSONObject("carts").length() != 16) {
            throw new SecurityException();
        }
        return new Verified(payloadText, account, issued, expires);
    }

    static final class Verified {
        final String payload;
        final String account;
        final long issued;
        final long expires;

        Verified(String payload, String account, long issued, long expires) {
            this.payload = payload;
            this.account = account;
            this.issued = issued;
            this.expires = expires;
        }
    }
}
