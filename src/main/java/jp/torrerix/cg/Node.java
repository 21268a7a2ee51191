/*
 * Scene-graph node that holds renderable elements and child nodes and inherits a local
 * transformation. The world transformation is cached: getTransformationToWorld first refreshes the
 * whole parent chain, then recomputes this node only when flagged, and flags its children in turn.
 * Parent links are kept by the add, insert and remove methods, and a node may have at most one
 * parent at a time. createRenderUnits walks the enabled part of the tree depth-first, makes one
 * RenderUnit per element and sorts them by descending effective priority, where NaN means inherit
 * from the parent.
 */
package jp.torrerix.cg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.torrerix.math.Matrix4x4;

public class Node extends ConcreteTransformation {
	public Node() {
		this(new ArrayList<Element>());
	}
	
	public Node(Element element) {
		this(new ArrayList<Element>(Collections.singleton(element)));
	}
	
	/**
	 * The list is copied so later changes to the caller's list do not reach this node; NaN
	 * priority means inherit.
	 */
	public Node(List<Element> elements) {
		this.elements = new ArrayList<Element>(elements);
		enabled = true;
		shouldUpdateTransformationToWorld = true;
		priority = Double.NaN;
	}
	
	public Node(Node child) {
		this();
		privateAddChild(child);
	}
	
	
	private Node parent;
	private List<Node> children = new ArrayList<Node>();
	
	
	/**
	 * Read-only views; changes must go through the add and remove methods so parent links stay
	 * consistent.
	 */
	public List<Node> getChildren() {
		return Collections.unmodifiableList(children);
	}
	
	
	private List<Element> elements;
	
	public List<Element> getElements() {
		return Collections.unmodifiableList(elements);
	}
	
	
	private boolean enabled;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	/**
	 * Dirty flag for the cached world matrix, set when the local transformation or the parent
	 * changes.
	 */
	private boolean shouldUpdateTransformationToWorld;
	private Matrix4x4 transformationToWorld;
	
	@Override
	public void setTransformation(Matrix4x4 transformation) {
		super.setTransformation(transformation);
		// Children are flagged later, when this node actually recomputes its world matrix.
		shouldUpdateTransformationToWorld = true;
	}
	
	public Matrix4x4 getTransformationToWorld() {
		// Refreshing the parent first makes parent.transformationToWorld current before it is read
		// below; a change higher up then ripples down because each recomputing node flags its
		// children.
		if (parent != null) parent.getTransformationToWorld();
		if (shouldUpdateTransformationToWorld) {
			if (parent != null) {
				// Parent world matrix times local matrix, so local transformations apply first.
				transformationToWorld = parent.transformationToWorld.multiply(getTransformation());
			} else {
				transformationToWorld = getTransformation();
			}
			shouldUpdateTransformationToWorld = false;
			for (Node child : children) {
				child.shouldUpdateTransformationToWorld = true;
			}
		}
		return transformationToWorld;
	}
	
	
	public Node getParent() {
		return parent;
	}
	
	private void setParent(Node parent) {
		// Clearing with null is always allowed, but a second non-null parent throws.
		if (parent != null && this.parent != null) {
			throw new NodeHasAlreadyHadParentException("The node has already has a parent node.");
		}
		this.parent = parent;
		shouldUpdateTransformationToWorld = true;
	}
	
	public static class NodeHasAlreadyHadParentException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public NodeHasAlreadyHadParentException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	
	public void removeFromParent() {
		// Does nothing for a node without a parent.
		if (parent != null) {
			parent.removeChild(this);
			shouldUpdateTransformationToWorld = true;
		}
	}
	
	
	private void privateAddChild(Node child) {
		child.setParent(this); children.add(child);
	}
	
	public void addChild(Node child) {
		privateAddChild(child);
	}
	
	public void insertChild(int index, Node child) {
		child.setParent(this); children.add(index, child);
	}
	
	public void removeChild(Node child) {
		// Clearing the parent link lets the node be added to another parent later.
		children.remove(child); child.setParent(null);
	}
	
	public void removeChild(int index) {
		// The node is looked up before removal so its parent link can be cleared.
		Node child = children.get(index);
		children.remove(index); child.setParent(null);
	}
	
	
	public void addElement(Element element) {
		elements.add(element);
	}
	
	public void insertElement(int index, Element element) {
		elements.add(index, element);
	}
	
	public void removeElement(Element element) {
		elements.remove(element);
	}
	
	public void removeElement(int index) {
		elements.remove(index);
	}
	
	
	private double priority;
	
	public double getPriority() {
		// NaN walks up the parents until an explicit value is found, and a root without one gives
		// 0: root 2 with a NaN child yields 2 for the child.
		return Double.isNaN(priority) ? parent != null ? parent.getPriority() : 0 : priority;
	}
	
	public void setPriority(double priority) {
		this.priority = priority;
	}
	
	
	public List<RenderUnit> createRenderUnits() {
		List<RenderUnit> units = createUnsortedRenderUnits();
		Collections.sort(units, new Comparator<RenderUnit>() {
			@Override
			public int compare(RenderUnit u1, RenderUnit u2) {
				double p1 = u1.getNode().getPriority();
				double p2 = u2.getNode().getPriority();
				// Returning 1 when p1 < p2 puts higher priorities first; Collections.sort is
				// stable, so equal priorities keep traversal order.
				return p1 < p2 ? 1 : p1 > p2 ? -1 : 0;
			}
		});
		return units;
	}
	
	public List<RenderUnit> createUnsortedRenderUnits() {
		List<RenderUnit> units = new ArrayList<RenderUnit>();
		addRenderUnits(units);
		return units;
	}
	
	protected void addRenderUnits(List<RenderUnit> units) {
		// A disabled node skips its own elements and its whole subtree, whatever the children's
		// own flags.
		if (enabled) {
			for (Element element : elements) {
				RenderUnit unit = new RenderUnit(element, this);
				units.add(unit);
			}
			for (Node child : children) {
				child.addRenderUnits(units);
			}
		}
	}
}
