// Stand-in for the VK Android SDK's VKScope (see VKSdk): scope names and VK's permission bits.
package com.vk.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class VKScope {
    public static final String FRIENDS = "friends";
    public static final String PHOTOS = "photos";
    public static final String STATUS = "status";
    public static final String MESSAGES = "messages";
    public static final String WALL = "wall";
    public static final String OFFLINE = "offline";
    public static final String DOCS = "docs";
    public static final String GROUPS = "groups";

    private static final Map<String, Integer> BITS = new LinkedHashMap<>();

    static {
        BITS.put(FRIENDS, 2);
        BITS.put(PHOTOS, 4);
        BITS.put(STATUS, 1024);
        BITS.put(MESSAGES, 4096);
        BITS.put(WALL, 8192);
        BITS.put(OFFLINE, 65536);
        BITS.put(DOCS, 131072);
        BITS.put(GROUPS, 262144);
    }

    /** The names of the scopes whose bits are set in permissions. */
    public static ArrayList<String> parseVkPermissionsFromInteger(int permissions) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Map.Entry<String, Integer> e : BITS.entrySet()) {
            if ((permissions & e.getValue()) != 0) scopes.add(e.getKey());
        }
        return scopes;
    }

    /** The bits of the named scopes; unknown names add nothing. */
    public static int permissionsListToInteger(String... scopes) {
        int permissions = 0;
        for (String scope : scopes) {
            Integer bit = BITS.get(scope);
            if (bit != null) permissions |= bit;
        }
        return permissions;
    }
}
