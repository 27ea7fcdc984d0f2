package mp.lib.model;

/**
 * One payment. Billing status 1 is pending, 2 billed and 3 failed; opt-in type 1 is double opt-in
 * and 3 an optional opt-in.
 */
public class PaymentTransaction {
    private final int optinType;
    private final long startTime = System.currentTimeMillis();
    private volatile int billingStatus;

    public PaymentTransaction(int optinType) {
        this.optinType = optinType;
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public void setBillingStatus(int billingStatus) {
        this.billingStatus = billingStatus;
    }

    public int getOptinType() {
        return optinType;
    }

    public long getStartTime() {
        return startTime;
    }
}
