// Stand-in for the store review library (not the real one): written from the app's call sites only.
// A task that is already complete and successful. Listeners added with addOnCompleteListener are called at once.
package com.google.android.gms.tasks;

public final class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    /** Adds an on-complete listener; the task is complete, so it is called at once. */
    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }

    /** Whether the task succeeded (always true). */
    public boolean isSuccessful() {
        return true;
    }

    /** The task result. */
    public ResultT getResult() {
        return result;
    }
}
