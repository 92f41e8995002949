// Stand-in for the app's server: courses, study cards, memory tests and downloads.
package stubserver;

class CourseApi {

    static void register() {
    }
}
