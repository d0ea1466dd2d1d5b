/*
 * Holds a width and height, set once by the constructor and read only through getters.
 */
package no.midatix.camera.utils;

public class HyperCameraSize {
    private final int width;
    private final int height;

    public HyperCameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
