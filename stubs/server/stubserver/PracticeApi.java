// Stand-in for the app's server: question practice and the question tools.
package stubserver;

class PracticeApi {

    static void register() {
    }
}
