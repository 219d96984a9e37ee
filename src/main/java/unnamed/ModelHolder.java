package unnamed;

/**
 * Holds a single NodeRef; the rI argument is ignored.
 */
public final class ModelHolder {

	private NodeRef current = null;
	public Level model = null;

	public final void setCurrent(int rI, NodeRef newCurrent) {
		current = newCurrent;
	}

	public final NodeRef getCurrent(int rI) {
		return current;
	}

}
