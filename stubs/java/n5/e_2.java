// Stand-in for the store review library (not the real one): written from the app's call sites only.
// A task that is already complete and successful. Listeners added with a(...) are called at once.
package n5;

public final class e_2 {
    private final Object result;

    public e_2(Object result) {
        this.result = result;
    }

    /** Adds an on-complete listener; the task is complete, so it is called at once. */
    public e_2 a(c_2 listener) {
        listener.a(this);
        return this;
    }

    /** Whether the task succeeded (always true). */
    public boolean g() {
        return true;
    }

    /** The task result. */
    public Object e() {
        return result;
    }
}
