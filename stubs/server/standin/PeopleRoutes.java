/* STAND-IN server endpoints (see PlatformServer): people area. */
package standin;

final class PeopleRoutes {
    private PeopleRoutes() {
    }

    static void register() {
    }
}
