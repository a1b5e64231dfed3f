package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Takes the purchases that a purchase query or a purchase update returns, with their result.
 */
public interface BillingClientListener {

    void handlePurchases(BillingResult billingResult, List purchases);
}
