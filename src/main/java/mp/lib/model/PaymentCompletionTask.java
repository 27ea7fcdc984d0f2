/*
 * Finishes one payment off the calling thread: it blocks on the manager's waitHandle unless the
 * payment already has status 2 or 3, may force status 3 for opt-in type 1, then drops the payment
 * from pendingPayments and the store and notifies the listener, which is told even if a step
 * throws.
 */
package mp.lib.model;

import mp.MpUtils;
import mp.lib.Log2;

class PaymentCompletionTask implements Runnable {
    final BillingManager manager;
    final PaymentTransaction payment;

    PaymentCompletionTask(BillingManager billingmanager, PaymentTransaction paymenttransaction) {
        manager = billingmanager;
        payment = paymenttransaction;
    }

    public void run() {
        // Wait for payment to be processed
        try {
            // Any status other than 2 or 3 blocks until waitHandle is released; an exception from
            // await is only logged and the task goes on.
            if (payment.getBillingStatus() != 2 && payment.getBillingStatus() != 3) {
                try {
                    manager.waitHandle.await();
                } catch (Exception exception) {
                	Log2.debugLogger.log("Waiting thread was interrupted.", exception);
                }
            }
            if (payment.getOptinType() == 1 && payment.getBillingStatus() == 1) {
                // Type 1 still at status 1 becomes failed unless broadcasts are enabled or the
                // store holds an opt-in.
                if (!MpUtils.isPaymentBroadcastEnabled(manager.context) && manager.store.getOptinCount() == 0) {
                    Log2.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
                    payment.setBillingStatus(3);
                }
            } else if (payment.getOptinType() == 3) {
            	 Log2.debugLogger.log("Double optin message was optional, and there was no opt-in message sent");
            }
            // pendingPayments is static, so removal locks on it.
            synchronized (BillingManager.pendingPayments) {
                BillingManager.pendingPayments.remove(payment);
            }
            manager.removeTransaction(payment, manager.store);
            if (manager.listener != null) {
                manager.listener.onPaymentFinished(payment);
            }
            Log2.debugLogger.log("Payment completed with billingstatus: " + payment.getBillingStatus());
            Log2.debugLogger.log("Time taken: " + (System.currentTimeMillis() - payment.getStartTime()) + "ms");
        } catch (Exception exception) {
            if (manager.listener != null) {
                manager.listener.onPaymentFinished(payment);
            }
            // Interrupts are not logged.
            if (!(exception instanceof InterruptedException)) {
                Log2.logException(exception);
                return;
            }
        }
    }
}
