/*
 * An event bus kept per account: observers register for an int id, and posting that id calls every
 * observer registered for it with the account number and the posted arguments. Instances are
 * created on first request and kept in a static map. Registering and copying the observer list
 * happen under the lock, while delivery runs outside it on the posting thread.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import java.util.ArrayList;

public class NotificationCenter {
    public static final int chillingIstEssentchill = 1;

    private static final SparseArray<NotificationCenter> instances = new SparseArray<>();

    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();
    private final int currentAccount;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public static synchronized NotificationCenter getInstance(int account) {
        NotificationCenter instance = instances.get(account);
        if (instance == null) {
            instance = new NotificationCenter(account);
            instances.put(account, instance);
        }
        return instance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        // Registering the same observer twice for one id has no effect, so it is still called once
        // per post.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> list;
        synchronized (this) {
            // Copying under the lock lets observers register others during delivery without a
            // ConcurrentModificationException; an id with no observers yields an empty list, so
            // nothing is called.
            list = new ArrayList<>(observers.get(id, new ArrayList<>()));
        }
        for (NotificationCenterDelegate observer : list) {
            // Runs on the caller's thread, not necessarily the main one.
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }
}
