/*
 * Decides whether a navigation to the Robokassa payment page may proceed: only a user-initiated,
 * non-redirected main-frame GET to one exact HTTPS address whose query holds the seven listed
 * fields. A malformed URI counts as a refusal.
 */
package ru.zenvora.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class RobokassaNavigation {
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "MerchantLogin",
            "OutSum",
            "InvId",
            "Receipt",
            "SignatureValue",
            "Description",
            "Shp_order"));
    private static final Pattern ORDER = Pattern.compile("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");

    private RobokassaNavigation() {
    }

    static boolean accepts(
            boolean mainFrame,
            boolean userInitiated,
            boolean redirected,
            String method,
            String url) {
        if (!mainFrame || !userInitiated || redirected || !"GET".equals(method)
                || url == null || url.length() > 4096) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            // The raw authority must equal the host exactly, so a port or user info, such as
            // auth.robokassa.ru:443, is refused.
            if (!"https".equals(uri.getScheme())
                    || !"auth.robokassa.ru".equals(uri.getRawAuthority())
                    || !"/Merchant/Index.aspx".equals(uri.getRawPath())
                    || uri.getRawFragment() != null || uri.getRawQuery() == null) {
                return false;
            }
            // Every expected field must appear exactly once with a non-empty value.
            Set<String> seen = new HashSet<>();
            for (String pair : uri.getRawQuery().split("&", -1)) {
                int equals = pair.indexOf('=');
                // equals below 1 means no '=' or an empty name, equals at the end an empty value;
                // split with -1 keeps a trailing '&' as an empty pair that fails here.
                if (equals < 1 || equals == pair.length() - 1) return false;
                String field = pair.substring(0, equals);
                if (!FIELDS.contains(field) || !seen.add(field)) return false;
                // The value is matched raw, so percent-encoded or uppercase ids fail.
                if ("Shp_order".equals(field)
                        && !ORDER.matcher(pair.substring(equals + 1)).matches()) return false;
            }
            // Every seen name is in FIELDS, so equality holds only when all seven appeared.
            return seen.equals(FIELDS);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }
}
