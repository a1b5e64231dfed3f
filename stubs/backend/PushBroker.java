package backend;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The backend's push broker: Debian's mosquitto on 127.0.0.1 and a free port, started and stopped
 * with the backend. The settings sync names it to the app (setting mqtt_broker_url, which
 * MqttPushHelper reads) and publish() sends the backend's push messages there. Without mosquitto
 * installed there is no broker, and the app polls the sync info endpoints instead.
 */
final class PushBroker {

    private static Process process;
    private static String url;

    private PushBroker() {
    }

    static synchronized void start() throws IOException {
        stop();
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Run as root, mosquitto would change to its own user unless told to stay.
        File config = File.createTempFile("mosquitto", ".conf");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\nuser "
                + System.getProperty("user.name") + "\n");
        try {
            process = new ProcessBuilder(mosquitto, "-c", config.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            System.err.println("backend: no push broker: " + e.getMessage());
            return;
        }
        for (int i = 0; i < 50 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                url = "tcp://127.0.0.1:" + port;
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        stop();
        System.err.println("backend: the push broker did not start");
    }

    static synchronized void stop() {
        url = null;
        if (process != null) {
            process.destroy();
            try {
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /** The broker's URL, null without one. */
    static synchronized String url() {
        return url;
    }

    /** Publishes a push message (a JSON object of strings); without a broker it is dropped. */
    static void publish(String topic, Map<String, String> data) {
        String broker = url();
        if (broker == null) {
            return;
        }
        try {
            MqttClient client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setConnectionTimeout(2);
            client.connect(options);
            client.publish(topic, BackendState.json(data).getBytes(StandardCharsets.UTF_8), 1, false);
            client.disconnect();
            client.close();
        } catch (MqttException e) {
            System.err.println("backend: push to " + topic + " not sent: " + e);
        }
    }
}
