package unnamed;

/**
 * Holds a single NodeRef; the index argument is ignored.
 */
public final class ModelHolder {

	private NodeRef current = null;
	public Level model = null;

	public final void setTextureRef(int index, NodeRef newCurrent) {
		current = newCurrent;
	}

	public final NodeRef getTextureRef(int index) {
		return current;
	}

}
