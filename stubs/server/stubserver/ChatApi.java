// Stand-in for the app's server: chat (the IM service's server side).
package stubserver;

class ChatApi {

    static void register() {
    }
}
