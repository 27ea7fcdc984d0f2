package mp;

import android.content.Context;
import android.content.Intent;

public class MpUtils {
    /** The broadcast that tells the app of a payment's status. */
    public static final String ACTION_PAYMENT_STATUS_CHANGED = "mp.PAYMENT_STATUS_CHANGED";

    /** True when the app has a receiver for the payment broadcasts. */
    public static boolean isPaymentBroadcastEnabled(Context context) {
        Intent intent = new Intent(ACTION_PAYMENT_STATUS_CHANGED).setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }
}
