// Stand-in for the Xray core library libv2ray (gomobile binding): callback interface the core calls.
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String status);
    long shutdown();
    long startup();
}
