// Stand-in for the store review library (not the real one): written from the app's call sites only.
// On-complete listener of a task.
package com.google.android.gms.tasks;

@FunctionalInterface
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
