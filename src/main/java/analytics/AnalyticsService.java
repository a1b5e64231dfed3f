/*
 * Wraps an AppMeasurementSdk in one lazily created, process-wide instance and forwards analytics
 * calls to it. getInstance builds the instance once under double-checked locking; later calls
 * return that instance and ignore their arguments. Before forwarding, most methods run the input
 * through AnalyticsValidator, and when any check fails they return quietly without reaching the
 * SDK.
 */
package analytics;

import config.AnalyticsConfig;
import config.AnalyticsRegistrar;

import events.AnalyticsContainer;

import validation.AnalyticsValidator;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzag;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsService implements AnalyticsApi {
    /**
     * Starts empty in the constructor; a ConcurrentHashMap can be read and written from several
     * threads without outside locking.
     */
    final Map listenerMap;
    private final AppMeasurementSdk measurementSdk;
    /**
     * Volatile so a thread that sees a non-null reference through the unlocked first check also
     * sees a fully built service.
     */
    private static volatile AnalyticsApi instance;

    private AnalyticsService(AppMeasurementSdk appMeasurementSdk) {
        Preconditions.checkNotNull(appMeasurementSdk);
        this.measurementSdk = appMeasurementSdk;
        this.listenerMap = new ConcurrentHashMap();
    }

    /**
     * Every argument and the application context must be non-null or Preconditions fails the call,
     * even when the instance already exists.
     */
    public static AnalyticsApi getInstance(AnalyticsConfig analyticsConfig, Context context, AnalyticsContainer analyticsContainer) {
        Preconditions.checkNotNull(analyticsConfig);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(analyticsContainer);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsService.class) {
                // Checked again under the lock so two threads that both passed the first check
                // still create only one service.
                if (instance == null) {
                    // Sized for the single data-collection flag; when the config is not the
                    // default the bundle stays empty.
                    Bundle bundle = new Bundle(1);
                    if (analyticsConfig.isDefault()) {
                        analyticsContainer.register(AnalyticsRegistrar.class, Runnable::run, (event) -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", analyticsConfig.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsService(zzag.zza(context, null, null, null, bundle).zza());
                }
            }
        }

        return instance;
    }

    @Override
    public Map getUserProperties(boolean b) {
        // Null is passed for the SDK's origin and name-prefix arguments, so only the flag comes
        // from the caller.
        return this.measurementSdk.getUserProperties(null, null, b);
    }

    @Override
    public int getMaxUserProperties(String s) {
        return this.measurementSdk.getMaxUserProperties(s);
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A missing bundle becomes an empty one, so the validators and the SDK always receive a
        // non-null bundle.
        if (params == null) {
            params = new Bundle();
        }

        // The three checks run in this order, and the first failure drops the event silently.
        if (!AnalyticsValidator.isValidOrigin(origin)) {
            return;
        }
        if (!AnalyticsValidator.isValidParams(name, params)) {
            return;
        }
        if (!AnalyticsValidator.isValidEvent(origin, name, params)) {
            return;
        }
        // Called with the same bundle only after every check passed, just before it goes to the
        // SDK.
        AnalyticsValidator.prepareEvent(origin, name, params);
        this.measurementSdk.logEvent(origin, name, params);
    }

    @Override
    public void clearConditionalUserProperty(String origin, String name, Bundle params) {
        // A null name skips validation and the clear always goes through; a non-null name must
        // pass isValidParams.
        if (name == null || AnalyticsValidator.isValidParams(name, params)) {
            this.measurementSdk.clearConditionalUserProperty(origin, name, params);
        }
    }

    @Override
    public List getConditionalUserProperties(String origin, String conditionalProperty) {
        // Each SDK bundle is converted in the SDK's order; an empty SDK result gives an empty
        // list.
        List list = new ArrayList();
        Iterator it = this.measurementSdk.getConditionalUserProperties(origin, conditionalProperty).iterator();

        while (it.hasNext()) {
            Bundle bundle = (Bundle)it.next();
            list.add(AnalyticsValidator.fromBundle(bundle));
        }

        return list;
    }

    @Override
    public void setConditionalUserProperty(ConditionalUserProperty conditionalUserProperty) {
        // An invalid property is dropped silently and is never converted to a bundle.
        if (!AnalyticsValidator.isValidConditionalProperty(conditionalUserProperty)) {
            return;
        }
        this.measurementSdk.setConditionalUserProperty(AnalyticsValidator.toBundle(conditionalUserProperty));
    }

    @Override
    public void setUserProperty(String origin, String property, Object value) {
        // Only the origin and the property name are checked; the value is passed to the SDK
        // unchecked.
        if (!AnalyticsValidator.isValidOrigin(origin)) {
            return;
        }
        if (!AnalyticsValidator.isValidUserProperty(origin, property)) {
            return;
        } else {
            this.measurementSdk.setUserProperty(origin, property, value);
        }
    }
}
