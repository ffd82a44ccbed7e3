package me.dt.imageloader;

/** A custom transformation an image may be given in its load options. */
public interface ImageTransformation {
}
