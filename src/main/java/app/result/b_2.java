package app.result;

/**
 * A callback that takes one result.
 */
public interface b_2 {
    void a(Object result);
}
