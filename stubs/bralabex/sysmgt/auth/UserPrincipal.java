package bralabex.sysmgt.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import bralabex.sysmgt.domain.User;

/**
 * Stand-in for the sign-in service of the framework module bralabex.sysmgt, not a rebuild of it: the
 * application signs a user in on the current thread with roles and feature codes, and signs out.
 */
public class UserPrincipal {

    private static final ThreadLocal<UserPrincipal> CURRENT = new ThreadLocal<>();
    private static final UserPrincipal NOBODY = new UserPrincipal(null, Collections.emptySet(), Collections.emptySet());

    private final User user;
    private final Set<String> roles;
    private final Set<String> featureCodes;

    private UserPrincipal(User user, Collection<String> roles, Collection<String> featureCodes) {
        this.user = user;
        this.roles = new HashSet<>(roles);
        this.featureCodes = new HashSet<>(featureCodes);
    }

    public static void signIn(User user, Collection<String> roles, Collection<String> featureCodes) {
        CURRENT.set(new UserPrincipal(user, roles, featureCodes));
    }

    public static void signOut() {
        CURRENT.remove();
    }

    /**
     * The signed-in principal, or one with no user, roles or feature codes.
     */
    public static UserPrincipal getCurrent() {
        UserPrincipal principal = CURRENT.get();
        return principal != null ? principal : NOBODY;
    }

    /**
     * @throws IllegalStateException when nobody is signed in and the user is required
     */
    public static User getCurrentUser(boolean required) {
        User user = getCurrent().user;
        if (user == null && required) {
            throw new IllegalStateException("nobody is signed in");
        }
        return user;
    }

    public static boolean isCurrentUser(User user) {
        User current = getCurrentUser(false);
        return current != null && user != null && Objects.equals(current.getId(), user.getId());
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getFeatureCodes() {
        return featureCodes;
    }
}
