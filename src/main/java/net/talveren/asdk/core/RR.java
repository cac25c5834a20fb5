/*
 * Resolves resource ids by name and type in the package of the context that Core holds, so Core's
 * context must be set first; a name the application lacks yields 0.
 */
package net.talveren.asdk.core;

import android.content.Context;

/**
 * Resource ids looked up by name in the application's package.
 */
public class RR {

    private static int get(String name, String type) {
        Context context = Core.getInstance().getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int string(String name) {
        return get(name, "string");
    }

    public static int array(String name) {
        return get(name, "array");
    }

    public static int layout(String name) {
        return get(name, "layout");
    }

    public static int id(String name) {
        return get(name, "id");
    }

    public static int drawable(String name) {
        return get(name, "drawable");
    }

    public static int anim(String name) {
        return get(name, "anim");
    }

    /**
     * The colour value itself (ARGB), not its id.
     */
    public static int color(String name) {
        // Looks up the id, then reads its value; an unknown name gives id 0, for which getColor
        // throws Resources.NotFoundException.
        return Core.getInstance().getContext().getResources().getColor(get(name, "color"));
    }
}
