/*
 * A settlement position in a dimension; construction rejects a null or blank dimension.
 */
package dev.albera.story;

public record DiscoveredSettlement(String dimension, int x, int y, int z) {
    public DiscoveredSettlement {
        if (dimension == null || dimension.isBlank()) throw new IllegalArgumentException("Missing dimension");
    }
}
