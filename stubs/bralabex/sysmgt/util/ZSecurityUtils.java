package bralabex.sysmgt.util;

import java.util.Collection;

import bralabex.sysmgt.auth.UserPrincipal;

/**
 * Stand-in for the framework module bralabex.sysmgt: what the signed-in principal is authorized for.
 */
public abstract class ZSecurityUtils {

    /**
     * The signed-in principal's feature codes; the level is not kept by this stand-in.
     */
    public static Collection<String> getAuthorizedFeatureCodes(int level) {
        return UserPrincipal.getCurrent().getFeatureCodes();
    }

    public static UserPrincipal getAuthorizationInfo() {
        return UserPrincipal.getCurrent();
    }
}
