// Stand-in for the store review library (not the real one): written from the app's call sites only.
// On-complete listener of a task.
package n5;

@FunctionalInterface
public interface c_2 {
    void a(e_2 task);
}
