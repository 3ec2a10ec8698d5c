// Stand-in for the Play services task: the outcome of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task {

    /** The failure, or null. */
    public abstract Exception getException();

    /** The result; null until it succeeded. */
    public abstract Object getResult();

    /** Whether it completed successfully. */
    public abstract boolean isSuccessful();
}
