package jeus.sessionmanager.stickyrouter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Session-id routing for one server. An external id is the internal id, a '.' and the sticky token: the
 * route "domain/server" in URL-safe Base64 without padding, so the token holds no '.'.
 * Example: "abc" on server1 of domain1 becomes "abc.ZG9tYWluMS9zZXJ2ZXIx".
 */
public class StickyRouter {
    private static final char ROUTING_SEPARATOR = '.';
    private static final char DOMAIN_SEPARATOR = '/';

    private final String route;
    private final String suffix;

    public StickyRouter(String domainName, String serverName) {
        this.route = domainName + DOMAIN_SEPARATOR + serverName;
        this.suffix = ROUTING_SEPARATOR + encodeSticky(route);
    }

    /**
     * Returns the internal id: the text before the first '.', or the id itself when it has none.
     */
    public String strip(String id) {
        if (id == null) {
            return null;
        }
        int pos = id.indexOf(ROUTING_SEPARATOR);
        return (pos < 0) ? id : id.substring(0, pos);
    }

    public String augment(String internalId) {
        return augment(internalId, suffix);
    }

    /**
     * Replaces any routing part of the id by the given suffix, which starts with the '.'.
     */
    public String augment(String id, String routingSuffix) {
        if (id == null) {
            return null;
        }
        return strip(id) + routingSuffix;
    }

    public String encodeSticky(String raw) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the route of a sticky token, or the token itself when it is no valid encoding.
     */
    public String decodeSticky(String sticky) {
        String decoded = decode(sticky);
        return (decoded == null) ? sticky : decoded;
    }

    /**
     * Returns the bare server name the external id routes to, or null when it carries no valid route.
     */
    public String getStickyServerName(String externalId) {
        if (externalId == null) {
            return null;
        }
        int pos = externalId.indexOf(ROUTING_SEPARATOR);
        if (pos < 0 || pos == externalId.length() - 1) {
            return null;
        }
        String decoded = decode(externalId.substring(pos + 1));
        return (decoded == null) ? null : decoded.substring(decoded.lastIndexOf(DOMAIN_SEPARATOR) + 1);
    }

    /**
     * Returns the id re-routed to this server when the requested one routes elsewhere (or nowhere),
     * null when it already routes here.
     */
    public String rerouteCookie(String requestedSessionId) {
        if (requestedSessionId == null) {
            return null;
        }
        String newId = augment(requestedSessionId);
        return newId.equals(requestedSessionId) ? null : newId;
    }

    /**
     * [0] is the local route "domain/server", [1] the routing suffix of the local ids (with its '.').
     */
    public String[] getRoutingInfo() {
        return new String[] {route, suffix};
    }

    private static String decode(String sticky) {
        try {
            return new String(Base64.getUrlDecoder().decode(sticky), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
