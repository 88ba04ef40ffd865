package ca.solbemex.joerg.blockchainWFMS.chain;

import java.io.Serializable;

/**
 * A node of a tree that knows only its parent (bough) and its height above the root.
 */
public class TreeNode<T> implements Serializable {
	private final TreeNode<T> bough;
	private final T element;
	private final int height;

	public TreeNode(TreeNode<T> bough, T element) {
		this.bough = bough;
		this.element = element;
		this.height = (bough == null) ? 0 : bough.height + 1;
	}

	public T getElement() {
		return element;
	}

	public TreeNode<T> getBough() {
		return bough;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return the nearest node that both this node and other descend from (or are), null if none
	 */
	public TreeNode<T> commonAncestor(TreeNode<T> other) {
		TreeNode<T> a = this;
		TreeNode<T> b = other;
		while (a != null && b != null && a != b) {
			if (a.height >= b.height) a = a.bough;
			else b = b.bough;
		}
		return (a == b) ? a : null;
	}

	@Override
	public String toString() {
		return "TreeNode at height " + height + ": " + element;
	}
}
