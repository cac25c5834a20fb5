/* STAND-IN server endpoints (see PlatformServer): game area. */
package standin;

final class GameRoutes {
    private GameRoutes() {
    }

    static void register() {
    }
}
