// Stand-in for the application-server platform: builds resource permissions.
package jeus.security.util;

import jeus.security.resource.ResourcePermission;

public class PermissionMaker {

    private PermissionMaker() {
    }

    public static ResourcePermission makeResourcePermission(String name, String actions) {
        return new ResourcePermission(name, actions);
    }
}
