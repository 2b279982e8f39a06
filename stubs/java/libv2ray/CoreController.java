// Stand-in for the Xray core library libv2ray: checks the JSON config, listens on its inbounds as the
// core does (no proxying), reports start/stop to its handler.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Runs until stopLoop(), like the core's loop; fails as the core does when an inbound can't listen. */
    public void startLoop(String config, int tunFd) throws Exception {
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        synchronized (this) {
            if (running) throw new IllegalStateException("core already running");
            running = true;
        }
        List<ServerSocket> listeners = new ArrayList<>();
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                int port = inbound == null ? 0 : inbound.optInt("port");
                if (port <= 0) continue;
                String listen = inbound.optString("listen").isEmpty() ? "0.0.0.0" : inbound.optString("listen");
                ServerSocket socket = new ServerSocket();
                listeners.add(socket);
                try {
                    socket.bind(new InetSocketAddress(listen, port));
                } catch (Exception e) {
                    throw new Exception("failed to listen TCP on " + listen + ":" + port + " > " + e.getMessage(), e);
                }
            }
            handler.startup();
            synchronized (this) {
                while (running) wait();
            }
        } finally {
            for (ServerSocket socket : listeners) socket.close();
            synchronized (this) { running = false; }
        }
        handler.shutdown();
    }

    public synchronized void stopLoop() {
        running = false;
        notifyAll();
    }
}
