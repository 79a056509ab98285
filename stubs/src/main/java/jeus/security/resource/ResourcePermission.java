// Stand-in for the application-server platform: permission on a named server resource.
package jeus.security.resource;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Name "a.b" or wildcard "a.*" / "*"; actions are a comma list, "*" meaning all. */
public class ResourcePermission extends Permission {
    private final String actions;

    public ResourcePermission(String name, String actions) {
        super(name);
        this.actions = actions == null ? "" : actions.trim();
    }

    @Override
    public boolean implies(Permission p) {
        if (!(p instanceof ResourcePermission)) {
            return false;
        }
        String n = getName(), other = p.getName();
        boolean nameOk = n.equals("*") || n.equals(other)
            || (n.endsWith(".*") && other.startsWith(n.substring(0, n.length() - 1)));
        return nameOk && (actions.equals("*") || actionSet(actions).containsAll(actionSet(p.getActions())));
    }

    private static Set<String> actionSet(String s) {
        Set<String> set = new HashSet<String>(Arrays.asList(s.split("\\s*,\\s*")));
        set.remove("");
        return set;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePermission && getName().equals(((ResourcePermission) o).getName())
            && actionSet(actions).equals(actionSet(((ResourcePermission) o).actions));
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String getActions() {
        return actions;
    }
}
