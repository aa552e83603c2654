/*
 * Immutable snapshot of one campaign actor: its bound entity, last known position, lifecycle state
 * and death details. Each transition method returns a new copy instead of changing this one, and
 * every copy passes through the compact constructor again. That constructor turns nulls into
 * defaults, clamps negative game times to 0 and rejects any state outside the six it lists. bound
 * is the only transition that raises generation, so generation counts how many entities the actor
 * has been attached to.
 */
package dev.albera.story;

import java.util.List;
import java.util.UUID;

/** Durable actor identity and last known world state. */
public record ActorAnchor(
        String campaignId,
        String actorId,
        UUID entityUuid,
        String entityType,
        String dimension,
        double x,
        double y,
        double z,
        int generation,
        String state,
        String lastDeathCause,
        long missingSinceGameTime,
        String lastDeathAgentUuid,
        long lastDeathGameTime) {
    /**
     * Shorter form that sets missingSinceGameTime and lastDeathGameTime to 0 and leaves the death
     * agent blank.
     */
    public ActorAnchor(
            String campaignId,
            String actorId,
            UUID entityUuid,
            String entityType,
            String dimension,
            double x,
            double y,
            double z,
            int generation,
            String state,
            String lastDeathCause) {
        this(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, state, lastDeathCause, 0L, "", 0L);
    }

    /**
     * Same as the shorter form, but it also carries a missing-since time. The death agent and
     * death time still take their defaults.
     */
    public ActorAnchor(
            String campaignId,
            String actorId,
            UUID entityUuid,
            String entityType,
            String dimension,
            double x,
            double y,
            double z,
            int generation,
            String state,
            String lastDeathCause,
            long missingSinceGameTime) {
        this(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, state, lastDeathCause, missingSinceGameTime, "", 0L);
    }

    /**
     * Runs on every construction, including the copies built below, so withState with an unknown
     * state throws here rather than in the caller.
     */
    public ActorAnchor {
        if (campaignId == null || campaignId.isBlank() || actorId == null || actorId.isBlank()) {
            throw new IllegalArgumentException("Actor anchor requires campaign and actor IDs");
        }
        if (generation < 0) throw new IllegalArgumentException("Negative actor generation");
        // A null state becomes unbound before the check, so null is accepted but any other
        // unlisted value throws.
        state = state == null ? "unbound" : state;
        if (!List.of("unbound", "active", "unloaded", "downed", "dead", "pending_rebind").contains(state)) {
            throw new IllegalArgumentException("Invalid actor state: " + state);
        }
        // After this line and the ones below, the death cause and agent are never null and both
        // game times are 0 or more. entityUuid, entityType and dimension may still be null.
        lastDeathCause = lastDeathCause == null ? "" : lastDeathCause;
        if (missingSinceGameTime < 0) missingSinceGameTime = 0L;
        lastDeathAgentUuid = lastDeathAgentUuid == null ? "" : lastDeathAgentUuid;
        if (lastDeathGameTime < 0) lastDeathGameTime = 0L;
    }

    /**
     * Builds "campaign|actor", the same format ActorWorldState builds by hand when it looks
     * anchors up or releases protections.
     */
    public String key() {
        return campaignId + '|' + actorId;
    }

    /**
     * Attaches a new entity and its position, sets the state to active and clears the missing
     * time. Death cause, agent and time carry over. For example, an anchor at generation 2 bound
     * to a new UUID comes back at generation 3.
     */
    public ActorAnchor bound(UUID uuid, String type, String dimension, double x, double y, double z) {
        if (uuid == null) throw new IllegalArgumentException("Cannot bind null entity UUID");
        return new ActorAnchor(
                campaignId, actorId, uuid, type, dimension, x, y, z, generation + 1, "active",
                lastDeathCause, 0L, lastDeathAgentUuid, lastDeathGameTime);
    }

    /**
     * Changes only the state. A null cause keeps the previous death cause rather than clearing it.
     */
    public ActorAnchor withState(String next, String cause) {
        return new ActorAnchor(
                campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, next, cause == null ? lastDeathCause : cause,
                missingSinceGameTime, lastDeathAgentUuid, lastDeathGameTime);
    }

    /**
     * Records a sighting: it moves the position, forces the state to active and resets the missing
     * time. Entity type and death history stay as they were.
     */
    public ActorAnchor observed(String dimension, double x, double y, double z) {
        return new ActorAnchor(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, "active", lastDeathCause, 0L, lastDeathAgentUuid, lastDeathGameTime);
    }

    /**
     * Marks the actor unloaded and stamps when it went missing. A negative time is stored as 0.
     */
    public ActorAnchor missingAt(long gameTime) {
        return new ActorAnchor(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, "unloaded", lastDeathCause, Math.max(0L, gameTime), lastDeathAgentUuid, lastDeathGameTime);
    }

    /**
     * Stores the cause and time in the lastDeath fields without changing the agent. It also resets
     * the missing time.
     */
    public ActorAnchor downed(String cause, long gameTime) {
        return new ActorAnchor(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, "downed", cause == null ? "" : cause, 0L, lastDeathAgentUuid, Math.max(0L, gameTime));
    }

    /**
     * Clears the cause but keeps the last death agent and time.
     */
    public ActorAnchor revived() {
        return new ActorAnchor(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, "active", "", 0L, lastDeathAgentUuid, lastDeathGameTime);
    }

    /**
     * Moves the position to where the actor died and replaces the cause, agent and time in one
     * step.
     */
    public ActorAnchor died(String cause, String agentUuid, String dimension, double x, double y, double z, long gameTime) {
        return new ActorAnchor(campaignId, actorId, entityUuid, entityType, dimension, x, y, z, generation, "dead", cause == null ? "" : cause, 0L, agentUuid == null ? "" : agentUuid, Math.max(0L, gameTime));
    }
}
