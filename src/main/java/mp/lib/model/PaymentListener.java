package mp.lib.model;

/** Handed in by the library's caller; told once a payment is finished, with its final status. */
public interface PaymentListener {
    void onPaymentFinished(PaymentTransaction payment);
}
