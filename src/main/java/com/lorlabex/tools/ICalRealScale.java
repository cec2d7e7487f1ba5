package com.lorlabex.tools;

/** A view laid out for a design size: sizes in design pixels are scaled to the screen. */
public interface ICalRealScale {
    float calculateScale();

    float currentScale();

    int realSize(float size);

    default float realSizeF(float size) {
        return currentScale() * size;
    }
}
