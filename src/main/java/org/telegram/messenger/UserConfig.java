package org.telegram.messenger;

import android.util.SparseArray;

/**
 * The signed-in user of each account. Sign-in is not part of this project: the user is the one
 * set with setCurrentUser, and null until then.
 */
public class UserConfig {
    /**
     * The account number the code passes to getInstance; other numbers get configs of their own.
     */
    public static int selectedAccount = 0;

    private static final SparseArray<UserConfig> instances = new SparseArray<>();

    /**
     * volatile, so a user set on one thread is seen by tasks reading it on another.
     */
    private volatile User currentUser;

    public static class User {
        public String first_name;
    }

    /**
     * synchronized guards the shared map, so each account gets exactly one config.
     */
    public static synchronized UserConfig getInstance(int account) {
        UserConfig instance = instances.get(account);
        if (instance == null) {
            instance = new UserConfig();
            instances.put(account, instance);
        }
        return instance;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }
}
