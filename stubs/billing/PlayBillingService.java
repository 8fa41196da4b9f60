// Stand-in for Google Play's billing service (the Play Store's in-app billing service that the served
// billing library, under RevenueCat, binds to), which does not exist on the Robolectric host. It is not
// Google Play: it lists the store products with fixed prices, reports that nothing was bought (no
// purchases, no purchase history) and refuses every purchase flow as "billing unavailable", so paying
// is never possible through it.
//
// install(context) registers it in the Robolectric host for the billing intent the library resolves
// and binds (com.android.vending.billing.InAppBillingService.BIND); the library then talks to it
// through the service interface of billing 4.0.0 (play_billing.zzd, IInAppBillingService).

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import com.google.android.gms.internal.play_billing.zzd;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Map;

public class PlayBillingService extends Binder implements zzd {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0, BILLING_UNAVAILABLE = 3;
    /** Product id -> {price, price in micros, billing period (empty: one-time)}. */
    private static final Map<String, String[]> PRODUCTS = Map.ofEntries(
            Map.entry("pro_monthly", new String[]{"€4.99", "4990000", "P1M"}),
            Map.entry("pro_yearly", new String[]{"€39.99", "39990000", "P1Y"}),
            Map.entry("pro_7day_gig", new String[]{"€2.99", "2990000", ""}),
            Map.entry("remote_control", new String[]{"€1.99", "1990000", "P1M"}),
            Map.entry("text_and_graphics_layers", new String[]{"€1.99", "1990000", "P1M"}),
            Map.entry("unlimited_sources", new String[]{"€1.99", "1990000", "P1M"}),
            Map.entry("source_transitions", new String[]{"€0.99", "990000", "P1M"}),
            Map.entry("custom_rtmp_target", new String[]{"€1.99", "1990000", "P1M"}),
            Map.entry("external_audio_source", new String[]{"€0.99", "990000", "P1M"}),
            Map.entry("external_source_recording", new String[]{"€0.99", "990000", "P1M"}),
            Map.entry("remove_watermark", new String[]{"€0.99", "990000", "P1M"}));

    private PlayBillingService() {
        attachInterface(this, DESCRIPTOR);
    }

    /** Makes the billing library find and bind this service in the Robolectric host. */
    public static void install(Context context) {
        Application app = (Application) context.getApplicationContext();
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(component, new PlayBillingService());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static Bundle result(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putString("DEBUG_MESSAGE", code == OK ? "" : "Google Play stand-in: billing unavailable");
        return bundle;
    }

    /** The details of the asked products the store has, or an empty purchase list for any other query. */
    private static Bundle answer(String type, Bundle query) {
        Bundle bundle = result(OK);
        ArrayList<String> ids = query == null ? null : query.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return bundle;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            String[] p = PRODUCTS.get(id);
            boolean subscription = p != null && !p[2].isEmpty();
            if (p == null || subscription != type.equals("subs")) continue;
            details.add("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + p[0]
                    + "\",\"price_amount_micros\":" + p[1] + ",\"price_currency_code\":\"EUR\",\"title\":\"" + id
                    + " (Recngo)\",\"description\":\"" + id + "\",\"subscriptionPeriod\":\"" + p[2]
                    + "\",\"skuDetailsToken\":\"standin-" + id + "\"}");
        }
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    // consume (refused: nothing was bought), billing supported, feature supported
    @Override public int zza(int api, String pkg, String token) { return BILLING_UNAVAILABLE; }
    @Override public int zzb(int api, String pkg, String type) { return OK; }
    @Override public int zzc(int api, String pkg, String type, Bundle extra) { return OK; }

    // product details, purchases and purchase history
    @Override public Bundle zzk(int api, String pkg, String type, Bundle query) { return answer(type, query); }
    @Override public Bundle zzl(int api, String pkg, String type, Bundle query, Bundle extra) { return answer(type, query); }
    @Override public Bundle zzi(int api, String pkg, String type, String continuation) { return answer(type, null); }
    @Override public Bundle zzj(int api, String pkg, String type, String continuation, Bundle extra) { return answer(type, null); }
    @Override public Bundle zzh(int api, String pkg, String type, String continuation, Bundle extra) { return answer(type, null); }

    // acknowledge, consume, buy intents and the price-change flow: refused
    @Override public Bundle zzd(int api, String pkg, String token, Bundle extra) { return result(BILLING_UNAVAILABLE); }
    @Override public Bundle zze(int api, String pkg, String token, Bundle extra) { return result(BILLING_UNAVAILABLE); }
    @Override public Bundle zzf(int api, String pkg, String sku, String type, String payload) { return result(BILLING_UNAVAILABLE); }
    @Override public Bundle zzg(int api, String pkg, String sku, String type, String payload, Bundle extra) { return result(BILLING_UNAVAILABLE); }
    @Override public Bundle zzm(int api, String pkg, String sku, String type, Bundle extra) { return result(BILLING_UNAVAILABLE); }
}
