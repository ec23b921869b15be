package android.support.constraint.solver;

import android.support.constraint.solver.widgets.ConstraintAnchor;
import android.support.constraint.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

/**
 * Holds a snapshot of the widget state
 */
public class WidgetSnapshot {

    private int left;
    private int top;
    private int width;
    private int height;
    private ArrayList<ConnectionSnapshot> connections = new ArrayList<ConnectionSnapshot>();

    /**
     * Snapshot constructor, takes a widget state of the widget
     *
     * @param widget widget to copy connections from
     */
    public WidgetSnapshot(ConstraintWidget widget) {
        // Geometry is read with getX(), getY(), getWidth() and getHeight() here and written back in
        // applyTo with setX(), setY(), setWidth() and setHeight(), in the same order.
        left = widget.getX();
        top = widget.getY();
        width = widget.getWidth();
        height = widget.getHeight();
        ArrayList<ConstraintAnchor> anchors = widget.getAnchors();
        // One ConnectionSnapshot is taken per entry of getAnchors(). This list is never resized
        // afterwards, so updateFrom only refreshes these entries.
        for (int i = 0, anchorsSize = anchors.size(); i < anchorsSize; i++) {
            ConstraintAnchor anchor = anchors.get(i);
            connections.add(new ConnectionSnapshot(anchor));
        }
    }

    /**
     * Apply the snapshot state to the given widget
     *
     * @param widget the widget to apply the state onto
     */
    public void applyTo(ConstraintWidget widget) {
        // Geometry is written first, then every stored connection is replayed onto the widget.
        widget.setX(left);
        widget.setY(top);
        widget.setWidth(width);
        widget.setHeight(height);
        for (int i = 0, connectionsSize = connections.size(); i < connectionsSize; i++) {
            connections.get(i).applyTo(widget);
        }
    }

    /**
     * Update the snapshot from the given widget
     *
     * @param widget widget to copy state from
     */
    public void updateFrom(ConstraintWidget widget) {
        left = widget.getX();
        top = widget.getY();
        width = widget.getWidth();
        height = widget.getHeight();
        for (int i = 0, connectionsSize = connections.size(); i < connectionsSize; i++) {
            connections.get(i).updateFrom(widget);
        }
    }

    /**
     * Copy of one anchor's connection. source is looked up again by getType() on whichever widget
     * is passed in, so a snapshot can be applied to a widget other than the one it was taken from.
     */
    static class ConnectionSnapshot {

        private ConstraintAnchor source;
        private ConstraintAnchor target;
        private int margin;
        private ConstraintAnchor.Strength strength;
        private int connectionType;

            public ConnectionSnapshot(ConstraintAnchor anchor) {
            source = anchor;
            target = anchor.getTarget();
            margin = anchor.getMargin();
            strength = anchor.getStrength();
            connectionType = anchor.getConnectionCreator();
        }

        public void applyTo(ConstraintWidget widget) {
            widget.getAnchor(source.getType()).connect(target, margin, strength, connectionType);
        }

        public void updateFrom(ConstraintWidget widget) {
            source = widget.getAnchor(source.getType());
            if (source != null) {
                target = source.getTarget();
                margin = source.getMargin();
                strength = source.getStrength();
                connectionType = source.getConnectionCreator();
            } else {
                // When the widget has no matching anchor, the snapshot falls back to no target,
                // margin 0, STRONG strength and type 0.
                target = null;
                margin = 0;
                strength = ConstraintAnchor.Strength.STRONG;
                connectionType = 0;
            }
        }
    }
}
