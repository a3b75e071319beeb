package bralabex.data;

/**
 * Stand-in for the framework module bralabex.data: gives the signed-in user.
 */
public interface UserFetcher<U> {

    /**
     * @return null when nobody is signed in and the user is not required
     * @throws IllegalStateException when nobody is signed in and the user is required
     */
    U getCurrentUser(boolean required);

    default U getCurrentUser() {
        return getCurrentUser(true);
    }
}
