// Stand-in for the app's server: the forum and its Q&A.
package stubserver;

class ForumApi {

    static void register() {
    }
}
