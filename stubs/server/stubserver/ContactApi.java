// Stand-in for the app's server: contacts and groups.
package stubserver;

class ContactApi {

    static void register() {
    }
}
