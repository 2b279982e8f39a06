// Stand-in for gomobile's go.Seq: keeps the context the Go side would use.
package go;

import android.content.Context;

public class Seq {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
