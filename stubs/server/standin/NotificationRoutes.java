/* STAND-IN server endpoints (see PlatformServer): notification area. */
package standin;

final class NotificationRoutes {
    private NotificationRoutes() {
    }

    static void register() {
    }
}
