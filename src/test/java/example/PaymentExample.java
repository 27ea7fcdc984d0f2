/*
 * For each payment, this starts it, delivers its status at once and blocks on the queue that the
 * listener fills, so the second payment starts only after the first has finished. Both payments
 * receive status 1, pending. The new store has sent no opt-in and the app has no receiver, so type
 * 3 should end with 1 and type 1 with 3, failed, as BillingManagerTest expects.
 */
package example;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mp.lib.model.BillingManager;
import mp.lib.model.PaymentTransaction;
import mp.lib.model.TransactionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's caller: two payments whose statuses arrive, neither of them paid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    @Test
    public void run() throws Exception {
        BlockingQueue<PaymentTransaction> finished = new LinkedBlockingQueue<PaymentTransaction>();
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(),
                new TransactionStore(), finished::add);
        int[][] payments = { { 3, 1 }, { 1, 1 } }; // { opt-in type, status that arrives }
        for (int[] p : payments) {
            PaymentTransaction payment = new PaymentTransaction(p[0]);
            manager.startPayment(payment);
            System.out.println("payment with opt-in type " + p[0] + " started; status " + p[1] + " arrives");
            manager.onPaymentStatus(payment, p[1]);
            // take blocks with no timeout until the listener has been called.
            System.out.println("listener got the payment with billing status " + finished.take().getBillingStatus());
        }
    }
}
