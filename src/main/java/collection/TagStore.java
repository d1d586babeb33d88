/*
 * Two public fields with no logic; callers must keep size and items in step.
 */
package collection;

/**
 * The items a StoreViewModel keeps: the first size slots of items are in use.
 */
public final class TagStore {
    public int size;
    public Object[] items = new Object[0];
}
