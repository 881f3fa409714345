package com.maning.imagebrowserlibrary.model;

/**
 * Stand-in for the image viewer library's settings (MNImageBrowser is not served by the
 * registries): the screen orientation the viewer keeps.
 */
public class ImageBrowserConfig {

    public enum ScreenOrientationType {
        ScreenOrientation_Portrait
    }
}
