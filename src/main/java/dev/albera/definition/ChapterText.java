package dev.albera.definition;

/**
 * Texto decorativo del capítulo independiente del texto propio de cada misión.
 *
 * <p>Los valores no positivos de tamaño y escala se normalizan.</p>
 */
public record ChapterText(String id, double x, double y, double width, double height,
                          String text, String background, double scale) {

    /**
     * Defaults are the "book" background and scale 1.
     */
    public ChapterText(String id, double x, double y, double width, double height, String text) {
        this(id, x, y, width, height, text, "book", 1.0D);
    }

    public ChapterText {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("ChapterText id cannot be null or blank");
        if (text == null) text = "";
        if (background == null || background.isBlank()) background = "book";
        // Defaults are 6 wide by 4 high, unlike images, which fall back to 1 by 1.
        if (width <= 0.0D) width = 6.0D;
        if (height <= 0.0D) height = 4.0D;
        if (scale <= 0.0D) scale = 1.0D;
    }
}
