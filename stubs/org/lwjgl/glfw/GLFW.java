// Stand-in for LWJGL GLFW: the keyboard device; the host presses and releases keys, glfwGetKey reads them.
package org.lwjgl.glfw;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;

    private static final Map<Long, Set<Integer>> PRESSED = new HashMap<>();

    public static int glfwGetKey(long window, int key) {
        return PRESSED.getOrDefault(window, Set.of()).contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Host: the player presses a key on the given window. */
    public static void press(long window, int key) {
        PRESSED.computeIfAbsent(window, w -> new HashSet<>()).add(key);
    }

    /** Host: the player releases a key on the given window. */
    public static void release(long window, int key) {
        PRESSED.getOrDefault(window, new HashSet<>()).remove(key);
    }
}
