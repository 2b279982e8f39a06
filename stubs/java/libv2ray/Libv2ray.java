// Stand-in for the Xray core library libv2ray: its entry points, no Xray inside.
package libv2ray;

import java.io.File;

public abstract class Libv2ray {
    public static void initCoreEnv(String envPath, String key) {
        if (envPath != null && !envPath.isEmpty()) new File(envPath).mkdirs();
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
