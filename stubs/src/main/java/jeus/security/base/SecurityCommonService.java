// Stand-in for the application-server platform: permission checks against the installed SecurityManager.
package jeus.security.base;

import java.security.Permission;

public class SecurityCommonService {

    private SecurityCommonService() {
    }

    /** Allows when no SecurityManager is installed; a denial throws SecurityException. */
    @SuppressWarnings("removal")
    public static void checkPermissionWithRuntimeException(Permission permission) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(permission);
        }
    }
}
