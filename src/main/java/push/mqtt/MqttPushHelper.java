package push.mqtt;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.melletor.karttaselain.R;
import com.melletor.karttaselaincore.sync.SyncHelper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.core.SettingsStore;

/**
 * Receives the core's push messages over MQTT and hands each one to
 * SyncHelper.onPushNotificationReceived. The client connects with the MQTT client certificate that
 * the settings sync stores: its id is the client id, and its PEM certificate and private key are
 * the client's TLS identity on an ssl:// broker. A message is a JSON object of string pairs, the
 * same data as a push data message, e.g. {"type":"kscore.journal_update"}, published on the
 * installation's topic kscore/c/(certificate id) and, while logged in, on the user's topic
 * kscore/u/(user id).
 */
public abstract class MqttPushHelper {

    private static final String TAG = "MqttPushHelper";

    private static MqttAsyncClient client;

    /**
     * The private key is PKCS#8 PEM ("BEGIN PRIVATE KEY") with an RSA key. The server is checked
     * against the system's trusted certificates.
     */
    private static SSLSocketFactory createSocketFactory(String certificatePem, String privateKeyPem) throws GeneralSecurityException, IOException {
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificatePem.getBytes("UTF-8")));
        String keyBase64 = privateKeyPem.replaceAll("-----[A-Z ]+-----", "");
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(keyBase64, Base64.DEFAULT)));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("mqtt_client", privateKey, new char[0], new Certificate[] {certificate});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, new char[0]);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext.getSocketFactory();
    }

    private static void onMessageArrived(Context context, MqttMessage message) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(message.getPayload(), "UTF-8"));
            Map<String, String> data = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, json.getString(key));
            }
            SyncHelper.onPushNotificationReceived(context, data);
        } catch (JSONException e) {
            Log.w(TAG, "Push message is not a JSON object: " + e.getMessage());
        }
    }

    /**
     * (Re)connects with the stored settings, so callers start it again when the certificate, the
     * subscription token or the logged-in user changes. Without a certificate id (no settings
     * downloaded yet) nothing connects. The connection runs in the background; a lost connection
     * is reconnected and the topics subscribed again.
     */
    public static synchronized void start(Context context) {
        stop();

        final Context appContext = context.getApplicationContext();
        String clientId = SettingsStore.getMqttClientCertificateId(appContext);
        if (clientId == null) {
            Log.d(TAG, "No MQTT client certificate yet, push not started.");
            return;
        }
        String userId = SettingsStore.getUserId(appContext);
        final String[] topics = userId != null
                ? new String[] {"kscore/c/" + clientId, "kscore/u/" + userId}
                : new String[] {"kscore/c/" + clientId};
        final int[] qos = new int[topics.length];
        Arrays.fill(qos, 1);

        // The broker that the setting mqtt_broker_url names, else the resource of the same name.
        String brokerUrl = SettingsStore.getPreferences(appContext).getString("mqtt_broker_url",
                appContext.getString(R.string.mqtt_broker_url));
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            if (brokerUrl.startsWith("ssl://")) {
                options.setSocketFactory(createSocketFactory(SettingsStore.getMqttClientCertificatePem(appContext),
                        SettingsStore.getMqttClientPrivateKey(appContext)));
            }

            final MqttAsyncClient newClient = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
            newClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // A clean session forgets the subscriptions, so each connection subscribes.
                    try {
                        newClient.subscribe(topics, qos);
                        Log.d(TAG, "Connected to " + serverURI + ", subscribing " + topics.length + " topics.");
                    } catch (MqttException e) {
                        Log.e(TAG, "Subscribing failed: " + e.getMessage());
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.d(TAG, "Connection lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws IOException {
                    onMessageArrived(appContext, message);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            newClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Only a lost connection is reconnected; a failed first connection waits for
                    // the next start.
                    Log.e(TAG, "Connecting to the broker failed: " + exception);
                }
            });
            client = newClient;
        } catch (MqttException | GeneralSecurityException | IOException e) {
            Log.e(TAG, "MQTT push not started: " + e.getMessage());
        }
    }

    /**
     * Disconnects and drops the client, so that it no longer reconnects.
     */
    public static synchronized void stop() {
        if (client != null) {
            try {
                client.disconnectForcibly(0, 1000);
            } catch (MqttException e) {
                Log.d(TAG, "Disconnect: " + e.getMessage());
            }
            try {
                client.close(true);
            } catch (MqttException e) {
                Log.d(TAG, "Close: " + e.getMessage());
            }
            client = null;
        }
    }
}
