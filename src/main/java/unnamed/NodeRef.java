/*
 * Wraps one TexturePart in a holder whose node can be repointed.
 */
package unnamed;

public final class NodeRef {
	
	public TexturePart node;
	
	public NodeRef(TexturePart node) {
		this.node = node;
	}
	
}
