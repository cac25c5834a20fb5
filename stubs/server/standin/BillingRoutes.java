/* STAND-IN server endpoints (see PlatformServer): billing area. */
package standin;

final class BillingRoutes {
    private BillingRoutes() {
    }

    static void register() {
    }
}
