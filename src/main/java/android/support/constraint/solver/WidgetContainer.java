package android.support.constraint.solver;

import android.support.constraint.solver.widgets.ConstraintWidget;
import android.support.constraint.solver.widgets.ConstraintWidgetContainer;

import java.util.ArrayList;

/**
 * Define a WidgetContainer, that will be used to hold (and potentially layout) child widgets.
 */

public class WidgetContainer extends ConstraintWidget {
    /**
     * Children are kept in insertion order, and every pass below walks this list front to back.
     */
    protected ArrayList<ConstraintWidget> children = new ArrayList<ConstraintWidget>();

    @Override
    public void reset() {
        // Children are cleared before the superclass reset runs.
        children.clear();
        super.reset();
    }

    @Override
    public void updateDrawPosition() {
        super.updateDrawPosition();
        if (children == null) {
            return;
        }
        // Each child is passed this container's getDrawX() and getDrawY(). updateDrawPosition() is
        // then called on the child only when it is not a ConstraintWidgetContainer.
        for (int i = 0, childrenSize = children.size(); i < childrenSize; i++) {
            ConstraintWidget child = children.get(i);
            child.setOffset(getDrawX(), getDrawY());
            if (!(child instanceof ConstraintWidgetContainer)) {
                child.updateDrawPosition();
            }
        }
    }

    /**
     * Walks up through getParent() until it returns null and keeps the outermost
     * ConstraintWidgetContainer found. Returns this when no ancestor qualifies, or null when
     * neither this nor any ancestor is one.
     */
    public ConstraintWidgetContainer findTopContainer() {
        ConstraintWidget widget = getParent();
        ConstraintWidgetContainer root = null;
        if ((Object) this instanceof ConstraintWidgetContainer) {
            root = (ConstraintWidgetContainer) (Object) this;
        }
        while (widget != null) {
            ConstraintWidget tmp = widget.getParent();
            if (widget instanceof ConstraintWidgetContainer) {
                root = (ConstraintWidgetContainer) widget;
            }
            widget = tmp;
        }
        return root;
    }

    /**
     * Update the hierarchy below this container
     */
    public void updateHierarchy() {
        // updateDrawPosition() handles the direct children first; the loop then recurses only into
        // children that are WidgetContainers.
        updateDrawPosition();
        if (children == null) {
            return;
        }
        for (int i = 0, childrenSize = children.size(); i < childrenSize; i++) {
            ConstraintWidget child = children.get(i);
            if (child instanceof WidgetContainer) {
                ((WidgetContainer) child).updateHierarchy();
            }
        }
    }

    /**
     * Remove all the children currently in the container
     */
    public void removeAllChildren() {
        children.clear();
    }

    /**
     * Pass the given solver object to this widget and then to all of its children
     *
     * @param system solver object handed down the hierarchy
     */
    @Override
    public void resetSolverVariables(Cache system) {
        // The solver object goes to this widget first, then to each direct child in list order.
        super.resetSolverVariables(system);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.resetSolverVariables(system);
        }
    }

    /**
     * Add the widget as a children of the current container
     *
     * @param widget the widget to add
     */
    public void addChild(ConstraintWidget widget) {
        children.add(widget);
        // The widget is appended before it is detached from its previous getParent(). That object
        // must be a WidgetContainer, or the cast throws ClassCastException.
        if (widget.getParent() != null) {
            ((WidgetContainer) widget.getParent()).removeChild(widget);
        }
        widget.setParent(this);
    }

    /**
     * Remove the given widget as a children
     *
     * @param widget the widget to remove
     */
    public void removeChild(ConstraintWidget widget) {
        // List.remove drops only the first matching entry.
        children.remove(widget);
        widget.setParent(null);
    }

    /**
     * After the super call, each child is passed getRootX() and getRootY() rather than x and y.
     */
    @Override
    public void setOffset(int x, int y) {
        super.setOffset(x, y);
        for (int i = 0, childrenSize = children.size(); i < childrenSize; i++) {
            ConstraintWidget child = children.get(i);
            child.setOffset(getRootX(), getRootY());
        }
    }
}
