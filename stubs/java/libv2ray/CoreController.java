// Stand-in for the Xray core library libv2ray: checks the JSON config, reports start/stop to its handler.
package libv2ray;

import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Runs until stopLoop(), like the core's loop. */
    public void startLoop(String config, int tunFd) throws Exception {
        new JSONObject(config);
        synchronized (this) {
            if (running) throw new IllegalStateException("core already running");
            running = true;
        }
        handler.startup();
        synchronized (this) {
            while (running) wait();
        }
        handler.shutdown();
    }

    public synchronized void stopLoop() {
        running = false;
        notifyAll();
    }
}
