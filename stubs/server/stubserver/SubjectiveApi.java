// Stand-in for the app's server: subjective and handout questions.
package stubserver;

class SubjectiveApi {

    static void register() {
    }
}
