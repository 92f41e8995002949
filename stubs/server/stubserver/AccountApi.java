// Stand-in for the app's server: the "my" tab and account (sign-in aside).
package stubserver;

class AccountApi {

    static void register() {
    }
}
