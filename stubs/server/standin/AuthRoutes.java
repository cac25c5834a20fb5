/* STAND-IN server endpoints (see PlatformServer): auth area. */
package standin;

final class AuthRoutes {
    private AuthRoutes() {
    }

    static void register() {
    }
}
