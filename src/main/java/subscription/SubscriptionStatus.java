package subscription;

import android.content.Context;

import com.melletor.karttaselain.R;

/**
 * The subscription token status that the backend returns in the x-ks-subscription-token-status
 * header. valueOf of any other name throws.
 */
public enum SubscriptionStatus {
    valid(R.string.subscription_status_valid),
    invalid(R.string.subscription_status_invalid),
    expired(R.string.subscription_status_expired),
    subscription_attached_to_another_account(R.string.subscription_status_attached_to_another_account);

    private final int descriptionRes;

    SubscriptionStatus(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }

    public String getDescription(Context context) {
        return context.getString(descriptionRes);
    }
}
