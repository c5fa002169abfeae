/*
 * True for any asset under api/, and for three account-deletion paths only when accountDeletion is
 * set.
 */
package ru.zenvora.app;

final class WebAssetRoute {
    private WebAssetRoute() {
    }

    static boolean serverManaged(String asset, boolean accountDeletion) {
        return asset.startsWith("api/") || accountDeletion && (
                asset.equals("account-deletion")
                        || asset.equals("account-deletion/request.css")
                        || asset.equals("account-deletion/request.js"));
    }
}
