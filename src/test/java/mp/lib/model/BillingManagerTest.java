/*
 * Tests BillingManager's completion path with a real TransactionStore and a listener that puts
 * each finished payment on a queue. The queue is polled with a timeout, so a missing call fails
 * the test instead of hanging it. The outcome of the task thread is read from the billing status
 * it leaves. A pending double opt-in fails unless an opt-in was sent or the app has a
 * payment-status receiver, and a completion that throws still reaches the listener.
 */
package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mp.MpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<PaymentTransaction> finished = new LinkedBlockingQueue<PaymentTransaction>();
    private final TransactionStore store = new TransactionStore();
    private final BillingManager manager = new BillingManager(app, store, finished::add);

    /**
     * Starts a payment, delivers its status at once and gives the status it ends with. It fails if
     * the listener gets nothing within 5 s or gets a different payment.
     */
    private int finish(int optinType, int status) throws InterruptedException {
        PaymentTransaction payment = new PaymentTransaction(optinType);
        manager.startPayment(payment);
        manager.onPaymentStatus(payment, status);
        assertSame(payment, finished.poll(5, TimeUnit.SECONDS));
        return payment.getBillingStatus();
    }

    @Test
    public void paymentFinishesOnceWhenItsStatusArrives() throws Exception {
        PaymentTransaction payment = new PaymentTransaction(1);
        manager.startPayment(payment);
        // pendingPayments is static and can hold payments from other tests, so only this payment
        // is checked.
        assertTrue(BillingManager.pendingPayments.contains(payment));
        assertTrue(store.transactions.contains(payment));
        // No listener call within 200 ms, before any status is delivered, shows that the task is
        // waiting on the latch.
        assertNull(finished.poll(200, TimeUnit.MILLISECONDS));
        manager.onPaymentStatus(payment, 2);
        assertSame(payment, finished.poll(5, TimeUnit.SECONDS));
        assertEquals(2, payment.getBillingStatus());
        assertFalse(BillingManager.pendingPayments.contains(payment));
        assertFalse(store.transactions.contains(payment));
        // A second empty poll shows that the listener is called only once.
        assertNull(finished.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void billedOrFailedPaymentDoesNotWait() throws Exception {
        for (int status : new int[] { 2, 3 }) {
            PaymentTransaction payment = new PaymentTransaction(1);
            payment.setBillingStatus(status);
            manager.startPayment(payment);
            assertSame(payment, finished.poll(5, TimeUnit.SECONDS));
            assertEquals(status, payment.getBillingStatus());
        }
    }

    @Test
    public void pendingDoubleOptinFailsWithoutOptinMessageOrBroadcast() throws Exception {
        // A pending type 1 with no opt-in sent and no receiver ends as 3, and a pending type 3
        // stays 1. Once optinSent raises the store's count, a pending type 1 stays 1.
        assertEquals(3, finish(1, 1));
        assertEquals(1, finish(3, 1));
        store.optinSent();
        assertEquals(1, finish(1, 1));
    }

    @Test
    public void pendingDoubleOptinStaysWhenAppTakesPaymentBroadcasts() throws Exception {
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = app.getPackageName();
        receiver.activityInfo.name = "PaymentStatusReceiver";
        // Registers a receiver for the exact intent that MpUtils.isPaymentBroadcastEnabled
        // queries, package included, so that check finds one receiver.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MpUtils.ACTION_PAYMENT_STATUS_CHANGED).setPackage(app.getPackageName()), receiver);
        assertEquals(1, finish(1, 1));
    }

    @Test
    public void listenerIsToldWhenCompletionThrows() throws Exception {
        // A null context is used to make completion throw. The listener is still expected to get
        // the payment, and the payment is expected to stay in pendingPayments.
        BillingManager noContext = new BillingManager(null, store, finished::add);
        PaymentTransaction payment = new PaymentTransaction(1);
        noContext.startPayment(payment);
        noContext.onPaymentStatus(payment, 1);
        assertSame(payment, finished.poll(5, TimeUnit.SECONDS));
        assertTrue(BillingManager.pendingPayments.contains(payment));
    }
}
