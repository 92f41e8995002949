// Stand-in for the app's server: a refused call, answered as {code, msg}.
package stubserver;

public class ApiError extends Exception {
    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public ApiError(String msg) {
        this(1, msg);
    }
}
