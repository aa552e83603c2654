/*
 * Holds the mutable story registry for one world: actor anchors keyed by "campaign|actor",
 * discovered settlements, issued story-item tokens with their delivery receipts, released
 * protections and retired entity incarnations. Insertion-ordered collections keep snapshots and
 * saved files in a stable order. Accessors hand out copies, so the registry changes only through
 * its methods. put and bind keep each live (non-dead) entity UUID attached to at most one actor.
 * The restore methods are what ActorWorldRepository calls on load, and story items must be
 * restored before their deliveries.
 */
package dev.albera.story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Actor registry enforcing one AlbeRa actor per vanilla entity. */
public final class ActorWorldState {
    /**
     * Keyed by ActorAnchor.key().
     */
    private final Map<String, ActorAnchor> anchors = new LinkedHashMap<>();
    private final List<DiscoveredSettlement> settlements = new ArrayList<>();
    /**
     * Maps a token to the story id it was issued for.
     */
    private final Map<String, String> issuedStoryItems = new LinkedHashMap<>();
    /**
     * Maps a token to its receipt; while a token is in here it counts as spent.
     */
    private final Map<String, DeliveryReceipt> deliveries = new LinkedHashMap<>();
    /**
     * Holds "campaign|actor" keys.
     */
    private final Set<String> releasedProtections = new LinkedHashSet<>();
    /**
     * Maps an entity UUID string to the key of the actor it used to represent.
     */
    private final Map<String, String> retiredIncarnations = new LinkedHashMap<>();

    public ActorWorldState() {
    }

    /**
     * The keys of the persisted map are ignored, since each anchor is stored under its own key().
     * Two anchors holding the same live entity make this throw.
     */
    public ActorWorldState(Map<String, ActorAnchor> persisted) {
        if (persisted != null) persisted.values().forEach(this::put);
    }

    /**
     * Copies before wrapping, so the returned map does not reflect later changes.
     */
    public Map<String, ActorAnchor> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(anchors));
    }

    public List<DiscoveredSettlement> settlements() {
        return List.copyOf(settlements);
    }

    public Map<String, String> issuedStoryItems() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(issuedStoryItems));
    }

    public Map<String, DeliveryReceipt> deliveries() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(deliveries));
    }

    public Set<String> releasedProtections() {
        return Set.copyOf(releasedProtections);
    }

    public Map<String, String> retiredIncarnations() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(retiredIncarnations));
    }

    /**
     * The UUID.fromString call is there only to throw IllegalArgumentException on a malformed UUID
     * before anything is stored.
     */
    public void restoreRetiredIncarnation(String entityUuid, String actorKey) {
        UUID.fromString(entityUuid);
        retiredIncarnations.put(entityUuid, actorKey);
    }

    public void clearRetiredIncarnation(String entityUuid) {
        retiredIncarnations.remove(entityUuid);
    }

    /**
     * Returns true only the first time a given pair is released.
     */
    public boolean releaseProtection(String campaignId, String actorId) {
        return releasedProtections.add(campaignId + '|' + actorId);
    }

    public boolean isProtectionReleased(String campaignId, String actorId) {
        return releasedProtections.contains(campaignId + '|' + actorId);
    }

    public void restoreReleasedProtection(String key) {
        releasedProtections.add(key);
    }

    /**
     * Maps a random UUID token to the story id. The 20,000 cap counts delivered tokens until
     * compactStoryItems removes them.
     */
    public String issueStoryItem(String storyId) {
        if (issuedStoryItems.size() >= 20_000) throw new IllegalStateException("Story item registry full");
        String token = UUID.randomUUID().toString();
        issuedStoryItems.put(token, storyId);
        return token;
    }

    /**
     * A token that already has a receipt is kept, so revoking it after delivery does nothing.
     */
    public void revokeStoryItem(String token) {
        if (!deliveries.containsKey(token)) issuedStoryItems.remove(token);
    }

    public void restoreStoryItem(String token, String storyId) {
        if (issuedStoryItems.putIfAbsent(token, storyId) != null) {
            throw new IllegalArgumentException("Duplicate story item token");
        }
    }

    /**
     * The receipt must name a token that has already been restored, and it must be the first
     * receipt for that token.
     */
    public void restoreDelivery(DeliveryReceipt receipt) {
        if (!issuedStoryItems.containsKey(receipt.token()) || deliveries.putIfAbsent(receipt.token(), receipt) != null) {
            throw new IllegalArgumentException("Invalid delivery receipt");
        }
    }

    /**
     * True only for a token issued for exactly this story id that has no receipt yet. A null story
     * id gives false.
     */
    public boolean isValidStoryItem(String token, String storyId) {
        return storyId != null && storyId.equals(issuedStoryItems.get(token)) && !deliveries.containsKey(token);
    }

    /**
     * The first call for a token stores the receipt and returns true. A repeat returns false
     * because isValidStoryItem now fails. The receipt must also carry the same token.
     */
    public boolean recordDelivery(String token, String storyId, DeliveryReceipt receipt) {
        if (isValidStoryItem(token, storyId) && token.equals(receipt.token())) {
            deliveries.put(token, receipt);
            return true;
        }
        return false;
    }

    /**
     * Removing the receipt makes the token valid again, as long as it is still in
     * issuedStoryItems.
     */
    public void rollbackDelivery(String token) {
        deliveries.remove(token);
    }

    /**
     * Returns a 1-based settlement number. Matching is horizontal only: same dimension and closer
     * than 128 blocks, with y ignored. E.g. an offset of (100, 90) gives 10000 + 8100 = 18100,
     * which is not below 16384, so a new settlement is added. Long math keeps the squares from
     * overflowing int. At most 256 are kept, as restoreSettlement allows: a further one gives 0,
     * which no village actor matches.
     */
    public int discoverSettlement(String dimension, int x, int y, int z) {
        // Scans in insertion order, so when settlements overlap the earlier number wins.
        for (int i = 0; i < settlements.size(); i++) {
            DiscoveredSettlement known = settlements.get(i);
            long dx = (long) known.x() - x;
            long dz = (long) known.z() - z;
            if (known.dimension().equals(dimension) && dx * dx + dz * dz < 128L * 128L) return i + 1;
        }
        if (settlements.size() >= 256) return 0;
        settlements.add(new DiscoveredSettlement(dimension, x, y, z));
        return settlements.size();
    }

    /**
     * Appends in file order, so restored settlements keep the numbers discoverSettlement gave
     * them.
     */
    public void restoreSettlement(DiscoveredSettlement settlement) {
        if (settlements.size() >= 256) throw new IllegalArgumentException("Too many discovered settlements");
        settlements.add(settlement);
    }

    public ActorAnchor get(String campaignId, String actorId) {
        return anchors.get(campaignId + '|' + actorId);
    }

    /**
     * Dead anchors are ignored, so a dead actor's entity UUID can be bound again.
     */
    public boolean isEntityBound(UUID entityUuid) {
        return entityUuid != null && anchors.values().stream()
                .anyMatch(a -> entityUuid.equals(a.entityUuid()) && !"dead".equals(a.state()));
    }

    public ActorAnchor findByEntity(UUID entityUuid) {
        if (entityUuid == null) return null;
        return anchors.values().stream()
                .filter(a -> entityUuid.equals(a.entityUuid()) && !"dead".equals(a.state()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Replaces any earlier anchor under the same key. It throws only when a different actor key
     * already holds this entity live. Anchors with no entity skip the check.
     */
    public void put(ActorAnchor anchor) {
        if (anchor.entityUuid() != null) {
            ActorAnchor existing = findByEntity(anchor.entityUuid());
            if (existing != null && !existing.key().equals(anchor.key())) {
                throw new IllegalArgumentException("Entity already bound to " + existing.key());
            }
        }
        anchors.put(anchor.key(), anchor);
    }

    public ActorAnchor bind(
            String campaignId,
            String actorId,
            UUID uuid,
            String type,
            String dimension,
            double x,
            double y,
            double z) {
        // This also throws when the same actor already holds this live entity. A null uuid passes
        // this check but makes bound() throw.
        if (isEntityBound(uuid)) throw new IllegalArgumentException("Entity already bound");
        ActorAnchor previous = get(campaignId, actorId);
        if (previous == null) {
            // A first bind starts from generation 0, so the new anchor comes out at generation 1.
            previous = new ActorAnchor(campaignId, actorId, null, type, dimension, x, y, z, 0, "unbound", "");
        }
        // Only a pending_rebind actor moving to a different entity records its old UUID as
        // retired.
        if (previous.entityUuid() != null && !previous.entityUuid().equals(uuid) && "pending_rebind".equals(previous.state())) {
            retiredIncarnations.put(previous.entityUuid().toString(), previous.key());
        }
        ActorAnchor bound = previous.bound(uuid, type, dimension, x, y, z);
        put(bound);
        return bound;
    }

    public void compactStoryItems() {
        Set<String> deliveredTokens = deliveries.keySet();
        // Delivered tokens are removed, which frees room under the 20,000 cap. Those tokens are
        // then no longer issued, so they stay invalid.
        issuedStoryItems.keySet().removeIf(deliveredTokens::contains);
        // A receipt needs its issued token (see restoreDelivery), so the receipts go with them.
        deliveries.clear();
    }

    public List<UUID> clearCampaign(String campaignId) {
        List<UUID> removedEntityUuids = new ArrayList<>();
        // The trailing '|' matters: clearing campaign "a" leaves "ab|x" in place.
        String prefix = campaignId + "|";
        for (var it = anchors.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                ActorAnchor anchor = entry.getValue();
                if (anchor.entityUuid() != null) {
                    removedEntityUuids.add(anchor.entityUuid());
                    // Each removed entity is recorded as retired under its old actor key, and its
                    // UUID is also returned to the caller.
                    retiredIncarnations.put(anchor.entityUuid().toString(), anchor.key());
                }
                it.remove();
            }
        }
        releasedProtections.removeIf(key -> key.startsWith(prefix));
        return removedEntityUuids;
    }

    /**
     * Removes the anchor and its released protection together. It returns the entity UUID, or null
     * when the actor was missing or had no entity.
     */
    public UUID removeActor(String campaignId, String actorId) {
        String key = campaignId + "|" + actorId;
        ActorAnchor anchor = anchors.remove(key);
        releasedProtections.remove(key);
        if (anchor != null && anchor.entityUuid() != null) {
            retiredIncarnations.put(anchor.entityUuid().toString(), key);
            return anchor.entityUuid();
        }
        return null;
    }

    /**
     * Returns user-facing Spanish text. The int casts truncate toward zero, so a coordinate of
     * -3.7 shows as -3.
     */
    public String getDiagnosticSummary(String campaignId, String actorId) {
        ActorAnchor anchor = get(campaignId, actorId);
        if (anchor == null) return "No registrado en mundo (Unbound)";
        return switch (anchor.state()) {
            case "active" -> "Activo en " + anchor.dimension() + " (" + (int) anchor.x() + ", " + (int) anchor.y() + ", " + (int) anchor.z() + ") - Gen " + anchor.generation();
            case "unloaded" -> "Chunk descargado en " + anchor.dimension() + " (" + (int) anchor.x() + ", " + (int) anchor.y() + ", " + (int) anchor.z() + ")";
            case "downed" -> "Incapacitado (Downed) en " + anchor.dimension() + " (" + (int) anchor.x() + ", " + (int) anchor.y() + ", " + (int) anchor.z() + ") - Requiere ayuda";
            case "dead" -> "Fallecido (" + (anchor.lastDeathCause().isBlank() ? "Desconocida" : anchor.lastDeathCause()) + ")";
            case "pending_rebind" -> "Ausente en chunk cargado - Reasignación pendiente";
            default -> "Estado: " + anchor.state();
        };
    }
}
