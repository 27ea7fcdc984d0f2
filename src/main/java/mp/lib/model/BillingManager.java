/*
 * Starts a payment by adding it to the static pendingPayments list and to the store, then hands it
 * to a PaymentCompletionTask on its own thread. onPaymentStatus sets the status first and then
 * releases waitHandle, so a thread released from the latch reads the new status. onPaymentStatus
 * needs a prior startPayment, because it counts down the latch that startPayment creates.
 */
package mp.lib.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one payment at a time: each payment gets its own PaymentCompletionTask thread, which waits on
 * waitHandle until the payment's status arrives.
 */
public class BillingManager {
    static final List<PaymentTransaction> pendingPayments = new ArrayList<PaymentTransaction>();

    final Context context;
    final TransactionStore store;
    final PaymentListener listener;
    volatile CountDownLatch waitHandle;

    public BillingManager(Context context, TransactionStore store, PaymentListener listener) {
        this.context = context;
        this.store = store;
        this.listener = listener;
    }

    public void startPayment(PaymentTransaction payment) {
        waitHandle = new CountDownLatch(1);
        // pendingPayments is static, so every manager shares it, and this lock guards only that
        // list; the store synchronizes its own methods.
        synchronized (pendingPayments) {
            pendingPayments.add(payment);
        }
        store.add(payment);
        new Thread(new PaymentCompletionTask(this, payment)).start();
    }

    public void onPaymentStatus(PaymentTransaction payment, int billingStatus) {
        payment.setBillingStatus(billingStatus);
        waitHandle.countDown();
    }

    void removeTransaction(PaymentTransaction payment, TransactionStore store) {
        store.remove(payment);
    }
}
