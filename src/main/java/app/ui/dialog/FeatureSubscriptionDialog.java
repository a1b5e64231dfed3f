package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.resources.ids.ThemeIds;

/**
 * Explains why a feature is blocked: no valid subscription, no login, or an unconfirmed e-mail.
 * The text and buttons are chosen from the FeatureContext stored in the arguments.
 */
public class FeatureSubscriptionDialog extends DialogFragment {

	/**
	 * Each constant's name() is also used as the fragment tag. Only one dialog per context can be
	 * added at a time, so renaming a constant changes its tag.
	 */
	public enum FeatureContext {
        MapBrowsing,
        OfflineMaps,
        AnnotationsSync,
        Trackers,
        MeasurementTools,
        HeadingLine,
        BrowsedMapOrFeatureRequiresSubscription,
        SelectedMapRequiresSubscription,
        ModifyUserMapLayers,
        AdvancedRealEstate,
        RoutePlanning,
        IntercomConversations,
        Groups,
        SubscriptionIsNoLongerValid
    }
    
	/**
	 * Returns true and shows the dialog when the feature is blocked, so callers should skip the
	 * feature on true. IntercomConversations needs no subscription. Every other context needs a
	 * valid subscription first, and only then are the login and e-mail checks applied.
	 */
	public static boolean showIfFeatureRestricted(Context context, FragmentManager fragmentManager, FeatureContext featureContext) {
		boolean isRestricted = false;
		
		if (featureContext == FeatureContext.IntercomConversations) {
			// Intercom requires login and a confirmed e-mail
			if (!SettingsStore.hasAuthToken(context) || !SettingsStore.getEmailConfirmed(context))
				isRestricted = true;
		}
		else {
			if (!SettingsStore.hasValidSubscription(context))
				isRestricted = true;
			else {
				// Trackers, Groups, Annotation sync and user map layers also require login and a confirmed e-mail
				if ((featureContext == FeatureContext.AnnotationsSync || featureContext == FeatureContext.Trackers || featureContext == FeatureContext.Groups || featureContext == FeatureContext.ModifyUserMapLayers) 
						&& (!SettingsStore.hasAuthToken(context) || !SettingsStore.getEmailConfirmed(context)))
					isRestricted = true;
			}
		}
			
		if (isRestricted) {
			FeatureSubscriptionDialog.showFeatureDialog(fragmentManager, featureContext);
		}
		
		return isRestricted;
	}
	
	public static void showFeatureDialog(final FragmentManager fragmentManager, FeatureContext featureContext) {
		// A dialog for the same context that is already added blocks a second one. Dialogs for
		// different contexts can still stack.
		if (fragmentManager.findFragmentByTag(featureContext.name()) == null) {
			Fragment dialog = new FeatureSubscriptionDialog();
            Bundle args = new Bundle();
            // onCreateDialog reads this key back and casts it to FeatureContext, so both strings
            // must match.
            args.putSerializable("featureContext", featureContext);
            dialog.setArguments(args);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialog, featureContext.name());
            
            ft.commitAllowingStateLoss();

            // new Handler() binds to the calling thread's Looper, so these show methods must run
            // on a thread that has one.
            new Handler().post(new Runnable() {
				@Override
				public void run() {
                    fragmentManager.executePendingTransactions();
				}
            });
        }
	}

	// Shows the restriction notice for browsed maps
	public static void showBrowsedMapRestriction(final FragmentManager fragmentManager) {
		// Same flow as showFeatureDialog, with a fixed context.
		FeatureContext featureContext = FeatureContext.BrowsedMapOrFeatureRequiresSubscription;
		if (fragmentManager.findFragmentByTag(featureContext.name()) == null) {
			Fragment dialog = new FeatureSubscriptionDialog();
            Bundle args = new Bundle();
            args.putSerializable("featureContext", featureContext);
            dialog.setArguments(args);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialog, featureContext.name());
            
            ft.commitAllowingStateLoss();

            new Handler().post(new Runnable() {
				@Override
				public void run() {
                    fragmentManager.executePendingTransactions();
				}
            });
        }
	}

	// Invalid subscription, plus optional notice for disabled Plus maps
	public static void showSubscriptionInvalid(final FragmentManager fragmentManager, boolean plusMapsDisabled) {
		FeatureContext featureContext = FeatureContext.SubscriptionIsNoLongerValid;
		if (fragmentManager.findFragmentByTag(featureContext.name()) == null) {
			Fragment dialog = new FeatureSubscriptionDialog();
            Bundle args = new Bundle();
            args.putSerializable("featureContext", featureContext);
            // Read only in the SubscriptionIsNoLongerValid branch of onCreateDialog.
            args.putBoolean("plusMapsDisabled", plusMapsDisabled);
            dialog.setArguments(args);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialog, featureContext.name());
            
            ft.commitAllowingStateLoss();

            new Handler().post(new Runnable() {
				@Override
				public void run() {
                    fragmentManager.executePendingTransactions();
				}
            });
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), SettingsStore.isCustomNameSet(getContext()) ? ThemeIds.themeDialogCustom : ThemeIds.themeDialogDefault);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = li.inflate(LayoutResources.featureDialog, null);
		((LinearLayout) titleView.findViewById(IdResources.titleContainer)).setBackground(new ColorDrawable(SettingsStore.getThemeColor(getContext(), SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(getContext(), AppColors.colorPrimaryDark))));
		((TextView) titleView.findViewById(IdResources.titleText)).setText(StringIds.featureRestrictedTitle);
		titleView.findViewById(IdResources.titleDivider).setVisibility(View.GONE);
		builder.setCustomTitle(titleView);
		
		// The arguments exist only when the fragment was added through one of the static show
		// methods.
		final FeatureContext featureContext = (FeatureContext) getArguments().getSerializable("featureContext");
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		};
		
		DialogInterface.OnClickListener resendListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				com.melletor.karttaselaincore.utils.DialogUtils.showSyncConfirmDialog(getContext(), "dialog_resend_email_confirmation");
			}
		};
		
		DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent("login_view_requested");
				LocalBroadcast.getInstance(getContext()).sendBroadcast(intent);
			}
		};

		DialogInterface.OnClickListener licenseListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent("license_view_requested");
				LocalBroadcast.getInstance(getContext()).sendBroadcast(intent);
			}
		};

		// Every context except IntercomConversations can be blocked by a missing subscription.
		boolean isFeatureRestriction = featureContext != FeatureContext.IntercomConversations;
		// These contexts can also be blocked by a missing login or an unconfirmed e-mail.
		boolean isAuthTokenRestriction = featureContext == FeatureContext.Trackers || featureContext == FeatureContext.Groups || featureContext == FeatureContext.AnnotationsSync || featureContext == FeatureContext.ModifyUserMapLayers || featureContext == FeatureContext.IntercomConversations;
		// This is false only when a login context is logged in with an unconfirmed e-mail, and its
		// subscription is valid or it is IntercomConversations. That case falls through to the
		// confirm-e-mail prompt at the end.
		if (!SettingsStore.hasValidSubscription(getContext()) && isFeatureRestriction || !isAuthTokenRestriction || !SettingsStore.hasAuthToken(getContext()) || SettingsStore.getEmailConfirmed(getContext())) {
			// Covers a subscription problem, or a context that needs no login. The two branches
			// below handle login contexts that have no subscription problem.
			if (!SettingsStore.hasValidSubscription(getContext()) && isFeatureRestriction || !isAuthTokenRestriction) {
				boolean showEmailNotConfirmedMessage = isAuthTokenRestriction && !SettingsStore.getEmailConfirmed(getContext());
				String message = null;

				// A missing login is reported before an unconfirmed e-mail. Only when neither
				// applies does the subscription text follow.
				if (isAuthTokenRestriction && !SettingsStore.hasAuthToken(getContext())) {
					message = getContext().getString(StringIds.messageLoginRequired);
					builder.setNeutralButton(StringIds.buttonLogin, loginListener);
				}
				else if (showEmailNotConfirmedMessage) {
					message = getContext().getString(StringIds.messageEmailNotConfirmed);
					builder.setNeutralButton(StringIds.buttonResendConfirmation, resendListener);
				}
				else {
					switch (featureContext) {
					case OfflineMaps:
					case AnnotationsSync:
					case Trackers:
					case MeasurementTools:
					case HeadingLine:
					case ModifyUserMapLayers:
					case AdvancedRealEstate:
					case Groups:
						message = getContext().getString(StringIds.messageFeatureRequiresSubscription);
						break;
					case BrowsedMapOrFeatureRequiresSubscription:
						message = getContext().getString(StringIds.messageBrowsedMapRequiresSubscription);
						// The login hint is appended only for logged-out users.
						if (!SettingsStore.hasAuthToken(getContext())) {
							message += " " + getContext().getString(StringIds.messageLoginHint);
						}
						break;
					case SelectedMapRequiresSubscription:
						message = getContext().getString(StringIds.messageSelectedMapRequiresSubscription);
						if (!SettingsStore.hasAuthToken(getContext())) {
							message += " " + getContext().getString(StringIds.messageLoginHint);
						}
						break;
					case RoutePlanning:
						message = getContext().getString(StringIds.messageRoutePlanningRequiresSubscription);
						break;
					case SubscriptionIsNoLongerValid:
						// Precedence runs from the device-limit text, to the
						// attached-to-another-account text (logged out only), to the generic text.
						if (!"valid".equals(SettingsStore.getSubscriptionStatus(getContext())) && !TextUtils.isEmpty(SettingsStore.getExtendedSubscriptionDeviceCountExceeded(getContext())))
							message = getContext().getString(StringIds.messageSubscriptionDeviceLimitExceeded);
						else if (!SettingsStore.hasAuthToken(getContext()) && SettingsStore.isSubscriptionTokenAttachedToAnotherAccount(getContext()))
							message = getContext().getString(StringIds.messageSubscriptionAttachedToAnotherAccount);
						else
							message = getContext().getString(StringIds.messageSubscriptionNoLongerValid);
						// Defaults to false when the dialog was shown through another method.
						if (getArguments().getBoolean("plusMapsDisabled", false))
							message += " " + getContext().getString(StringIds.messageBrowsedMapRequiresSubscription);
						break;
					default:
						break;
					}
					// Logged-out users also get a login button next to the subscription text.
					if (!SettingsStore.hasAuthToken(getContext())) {
						builder.setPositiveButton(StringIds.buttonLogin, loginListener);
					}
				}
				
				// The message and the subscription info text are parsed as HTML, and onStart makes
				// any links in them clickable.
				builder.setMessage(Html.fromHtml("<p>" + message + "</p>" + SettingsStore.getSubscriptionInfoText(getContext())));
				builder.setNeutralButton(StringIds.buttonLicense, licenseListener);
				builder.setNegativeButton(StringIds.buttonCancel, noListener);
			}
			else if (featureContext == FeatureContext.IntercomConversations) {
				builder.setMessage(Html.fromHtml(getString(StringIds.messageIntercomRequiresLogin)));
				builder.setPositiveButton(StringIds.buttonLogin, loginListener);
				builder.setNegativeButton(StringIds.buttonCancel, noListener);
			}
			else {
				builder.setMessage(Html.fromHtml(getString(StringIds.messageFeatureRequiresLogin)));
				builder.setPositiveButton(StringIds.buttonLogin, loginListener);
				builder.setNegativeButton(StringIds.buttonCancel, noListener);
			}
		}
		else {
			builder.setMessage(Html.fromHtml(getString(StringIds.messageConfirmEmail)));
			builder.setPositiveButton(StringIds.buttonResendConfirmation, resendListener);
			builder.setNegativeButton(StringIds.buttonCancel, noListener);
		}
		
		Dialog dialog = builder.create();
		// Tapping outside cancels the dialog, the same as the cancel button.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
    @Override 
    public void onStart() {
    	super.onStart();
    	// The message view exists only once the dialog is shown, which is why this runs in
    	// onStart. It is null when no message was set.
    	TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
    	if (textView != null) {
    		// Make links in the message clickable
    		textView.setMovementMethod(LinkMovementMethod.getInstance());
    	}
    }
    
}
