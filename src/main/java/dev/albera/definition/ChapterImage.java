package dev.albera.definition;

/**
 * Imagen decorativa del capítulo con coordenadas independientes de las misiones.
 *
 * <p>Null y tamaño no positivo se normalizan; alpha se limita al rango 0..1.</p>
 */
public record ChapterImage(String id, double x, double y, double width, double height, String texture, double rotation, double alpha, String hoverText) {
    /**
     * Defaults are no rotation, full opacity and empty hover text.
     */
    public ChapterImage(String id, double x, double y, double width, double height, String texture) {
        this(id, x, y, width, height, texture, 0.0D, 1.0D, "");
    }

    public ChapterImage {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("ChapterImage id cannot be null or blank");
        if (texture == null || texture.isBlank()) texture = "minecraft:textures/block/stone.png";
        // NaN passes both size and alpha checks unchanged, because every comparison with NaN is
        // false.
        if (width <= 0.0D) width = 1.0D;
        if (height <= 0.0D) height = 1.0D;
        if (alpha < 0.0D) alpha = 0.0D;
        if (alpha > 1.0D) alpha = 1.0D;
        if (hoverText == null) hoverText = "";
    }
}
