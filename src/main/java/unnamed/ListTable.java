package unnamed;

/** Shared constant table; nothing is read from it. */
public interface ListTable {
}
