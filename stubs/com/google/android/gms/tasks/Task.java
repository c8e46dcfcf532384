/*
 * Stand-in for Google Play services' asynchronous result (com.google.android.gms.tasks.Task),
 * with only the members this app calls. The work behind a task is the returning library's
 * (here FirebaseRemoteConfig.fetch).
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /**
     * The listener runs on the main thread once the task has succeeded.
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
