package com.dranenor.speedtest.renderer;

/**
 * A layer is a design, or set of designs, that specialize in rendering
 * a particular aspect of the physical draw screen.
 *
 * Only the main rendering thread will use the layers to render (see also @DrawThread).
 * Implementers of a layer are free to assume this is the case. Invocations of
 * methods must not happen outside this thread to avoid concurrency issues.
 */
public interface Layer2
{
    /**
     * Renders the layer's design to the screen. This will occur in the main render
     * loop and is meant to represent a full draw pass.
     */
    void draw();
}
