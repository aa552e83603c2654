/*
 * Size math for images placed on a canvas, in canvas units limited to between MIN_CANVAS_SIZE and
 * MAX_CANVAS_SIZE. fitWithin scales an aspect ratio to the largest size that fits a box. fromWidth
 * and fromHeight derive the other side from one requested side while keeping both sides in range.
 * A ratio that is not finite or not positive is treated as 1.
 */
package dev.albera.client.gui;

/** Shared canvas-coordinate math for image display and resize operations. */
public final class ImageAspectRatio {
    public static final double MIN_CANVAS_SIZE = 0.1D;
    public static final double MAX_CANVAS_SIZE = 24.0D;

    private ImageAspectRatio() {}

    public record Size(double width, double height) {
    }

    /**
     * No clamping is applied here. For example, with a 10 x 4 box and ratio 2, the height would be
     * 5, which exceeds 4, so the result becomes 8 x 4.
     */
    public static Size fitWithin(double maxWidth, double maxHeight, double aspectRatio) {
        double ratio = sanitize(aspectRatio);
        double width = maxWidth;
        double height = width / ratio;
        if (height > maxHeight) {
            height = maxHeight;
            width = height * ratio;
        }
        return new Size(width, height);
    }

    public static Size fromWidth(double requestedWidth, double aspectRatio) {
        double ratio = sanitize(aspectRatio);
        // For example, with width 30 and ratio 0.5, the width clamps to 24 and the height would be
        // 48, so the height becomes 24 and the width 12. The final clamp can break the ratio when
        // it is extreme: with ratio 1000 the result is 24 x 0.1.
        double width = clamp(requestedWidth);
        double height = width / ratio;
        if (height > MAX_CANVAS_SIZE) {
            height = MAX_CANVAS_SIZE;
            width = height * ratio;
        } else if (height < MIN_CANVAS_SIZE) {
            height = MIN_CANVAS_SIZE;
            width = height * ratio;
        }
        return new Size(clamp(width), clamp(height));
    }

    public static Size fromHeight(double requestedHeight, double aspectRatio) {
        double ratio = sanitize(aspectRatio);
        double height = clamp(requestedHeight);
        double width = height * ratio;
        if (width > MAX_CANVAS_SIZE) {
            width = MAX_CANVAS_SIZE;
            height = width / ratio;
        } else if (width < MIN_CANVAS_SIZE) {
            width = MIN_CANVAS_SIZE;
            height = width / ratio;
        }
        return new Size(clamp(width), clamp(height));
    }

    private static double sanitize(double ratio) {
        return Double.isFinite(ratio) && ratio > 0.0D ? ratio : 1.0D;
    }

    private static double clamp(double value) {
        return Math.max(MIN_CANVAS_SIZE, Math.min(MAX_CANVAS_SIZE, value));
    }
}
