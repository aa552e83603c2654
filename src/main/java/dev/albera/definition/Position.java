package dev.albera.definition;

/**
 * Posición 2D de una misión en el mapa.
 */
public record Position(double x, double y) {
    /**
     * Shared origin substituted when a quest has no position.
     */
    public static final Position ZERO = new Position(0.0D, 0.0D);
}
