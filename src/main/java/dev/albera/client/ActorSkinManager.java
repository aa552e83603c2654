/*
 * Maps an entity's displayed name tag to a texture identifier, for rendering actors with a custom
 * skin. getCustomTexture searches every campaign's actors in the client quest state for one whose
 * display name equals the tag and whose skin is set, then hands that skin string to
 * resolveTexture. resolveTexture turns full paths, vanilla short mob names or other names into
 * identifiers and memoizes results in a shared static cache until clearCache empties it.
 */
package dev.albera.client;

import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Campaign;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

public final class ActorSkinManager {

    /**
     * Keyed by the raw skin string, so "Zombie" and "zombie" are cached separately though both
     * resolve to the same texture.
     */
    private static final Map<String, Identifier> RESOLVED_SKIN_CACHE = new ConcurrentHashMap<>();

    private ActorSkinManager() {}

    public static void clearCache() {
        RESOLVED_SKIN_CACHE.clear();
    }

    public static Identifier getCustomTexture(EntityRenderState renderState) {
        if (renderState == null || renderState.nameTag == null) return null;
        
        String name = renderState.nameTag.getString();
        if (name.isBlank()) return null;

        ClientQuestState clientState = ClientQuestState.getInstance();
        for (Campaign campaign : clientState.getCampaigns().values()) {
            for (ActorDefinition actor : campaign.actors()) {
                // The first actor found with a matching name and a non-blank skin wins; a match
                // with a blank skin is skipped and the search goes on.
                if (name.equals(actor.displayName()) && !actor.skin().isBlank()) {
                    return resolveTexture(actor.skin());
                }
            }
        }
        return null;
    }

    public static Identifier resolveTexture(String skin) {
        if (skin == null || skin.isBlank()) return null;
        return RESOLVED_SKIN_CACHE.computeIfAbsent(skin, s -> {
            // If it's already a complete path or identifier
            if (s.contains("/") || s.endsWith(".png")) {
                // tryParse gives null for a malformed identifier; computeIfAbsent then stores
                // nothing, so that skin is parsed again on every call.
                return Identifier.tryParse(s);
            }
            // Attempt to resolve short name to vanilla texture path
            // e.g. "zombie" -> "textures/entity/zombie/zombie.png"
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.startsWith("minecraft:")) {
                // Stripping the vanilla namespace lets "minecraft:zombie" hit the same case as
                // "zombie".
                lower = lower.substring("minecraft:".length());
            }
            return switch (lower) {
                case "zombie" -> Identifier.withDefaultNamespace("textures/entity/zombie/zombie.png");
                case "skeleton" -> Identifier.withDefaultNamespace("textures/entity/skeleton/skeleton.png");
                case "husk" -> Identifier.withDefaultNamespace("textures/entity/zombie/husk.png");
                case "drowned" -> Identifier.withDefaultNamespace("textures/entity/zombie/drowned.png");
                case "piglin" -> Identifier.withDefaultNamespace("textures/entity/piglin/piglin.png");
                case "pillager" -> Identifier.withDefaultNamespace("textures/entity/illager/pillager.png");
                case "vindicator" -> Identifier.withDefaultNamespace("textures/entity/illager/vindicator.png");
                case "iron_golem" -> Identifier.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");
                case "creeper" -> Identifier.withDefaultNamespace("textures/entity/creeper/creeper.png");
                case "villager" -> Identifier.withDefaultNamespace("textures/entity/villager/villager.png");
                default -> {
                    // Fallback to standard namespace directory layout
                    if (lower.contains(":")) {
                        // Any other namespace keeps the caller's original text, case included,
                        // parsed as-is.
                        yield Identifier.tryParse(s);
                    }
                    // For example "Wolf" becomes minecraft:textures/entity/wolf/wolf.png.
                    yield Identifier.withDefaultNamespace("textures/entity/" + lower + "/" + lower + ".png");
                }
            };
        });
    }
}
