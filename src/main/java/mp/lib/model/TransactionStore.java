/*
 * Holds the transactions and an opt-in counter behind the store's own monitor, so the manager's
 * threads can add, remove and count without outside locking. The transactions list stays
 * package-visible for the tests to read.
 */
package mp.lib.model;

import java.util.ArrayList;
import java.util.List;

/** Keeps the manager's transactions and counts the opt-in messages sent. */
public class TransactionStore {
    final List<PaymentTransaction> transactions = new ArrayList<PaymentTransaction>();
    private int optinCount;

    synchronized void add(PaymentTransaction payment) {
        transactions.add(payment);
    }

    synchronized void remove(PaymentTransaction payment) {
        transactions.remove(payment);
    }

    public synchronized void optinSent() {
        optinCount++;
    }

    public synchronized int getOptinCount() {
        return optinCount;
    }
}
