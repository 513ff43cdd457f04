// Stand-in for Google Maps' Marker (the library is not served): a point drawn on the stand-in MapView,
// which redraws when the marker changes.
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable redraw;
    private LatLng position;
    private boolean visible = true;
    private boolean removed;

    public Marker(LatLng position, Runnable redraw) {
        this.position = position;
        this.redraw = redraw;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    public void remove() {
        removed = true;
        redraw.run();
    }
}
