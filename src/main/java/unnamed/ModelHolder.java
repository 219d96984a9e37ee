package unnamed;

/**
 * Holds a single NodeRef; the index argument is ignored.
 */
public final class ModelHolder {

	private NodeRef current = null;
	public Level model = null;

	public final void setCurrent(int index, NodeRef newCurrent) {
		current = newCurrent;
	}

	public final NodeRef getCurrent(int index) {
		return current;
	}

}
