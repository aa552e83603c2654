/*
 * Binds the actors that campaigns define to living entities in the server world, and keeps their
 * lifecycle in step with the shared ActorWorldState that AlberaMod returns. register installs
 * Fabric listeners for four things: sneak-use (revive, item delivery, dialogue), damage filtering
 * by life policy, recording deaths, and stripping or re-customizing actor entities as they load.
 * discoverAndCast binds an actor when a player stands at its anchor, either by recruiting a nearby
 * unnamed entity or by spawning a fallback. reconcile walks every anchor and moves it between
 * states such as active, downed, unloaded, dead and pending_rebind. Entities carry "albera:" tags,
 * and revertOrDiscardEntity relies on those tags to undo a recruitment or remove a spawned entity.
 */
package dev.albera.story;

import dev.albera.AlberaMod;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.ActorDialogue;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignExclusions;
import dev.albera.network.ServerNetworking;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Every member is static and works on the global state from AlberaMod; the only mutable fields
 * cache the reflective target-selector lookup.
 */
public final class ActorServerService {
    private ActorServerService() {
    }

    /**
     * Each call adds another copy of every listener to the Fabric events, so this should run once
     * per server lifetime.
     */
    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Only sneaking server-side players go further; a plain right-click returns PASS, so
            // the normal vanilla interaction with the entity still happens.
            if (!(player instanceof ServerPlayer serverPlayer) || !player.isShiftKeyDown()) return InteractionResult.PASS;
            ActorWorldState state = AlberaMod.getActorWorldState();
            if (state == null) return InteractionResult.PASS;
            ActorAnchor anchor = state.findByEntity(entity.getUUID());
            // The distance is squared, so 64.0 limits interaction to 8 blocks; entities that are
            // not bound to an anchor are ignored.
            if (anchor == null || serverPlayer.distanceToSqr(entity) > 64.0D) return InteractionResult.PASS;
            Campaign campaign = AlberaMod.getLoadedCampaigns().get(anchor.campaignId());
            // A campaign that is not loaded, or that this player may not access, leaves the
            // entity's normal interaction in place.
            if (campaign == null || !ServerNetworking.canAccessCampaign(serverPlayer, campaign))
                return InteractionResult.PASS;
            ActorDefinition actor = campaign.findActor(anchor.actorId());
            if (actor == null) return InteractionResult.PASS;
            // Sneak-using a downed actor revives it: the anchor is replaced by its revived copy,
            // and health becomes the larger of 4 and half the maximum (max 20 gives 10, max 6
            // gives 4). Removing all effects also clears the slowness and glowing applied when it
            // was downed.
            if ("downed".equals(anchor.state())) {
                state.put(anchor.revived());
                if (entity instanceof LivingEntity living) {
                    living.setHealth(Math.max(4.0f, living.getMaxHealth() / 2.0f));
                    living.removeAllEffects();
                }
                // The revived anchor is persisted, and then quest objectives keyed on interacting
                // with this actor are re-evaluated.
                AlberaMod.getInstance().saveActorWorldState();
                serverPlayer.sendSystemMessage(Component.translatable("albera.actor.revived", actor.displayName()));
                AlberaMod.getProgressManager().triggerEvaluation(serverPlayer, new ActorInteraction(campaign.id(), actor.id()));
                return InteractionResult.SUCCESS;
            }
            // Any state other than downed or active, such as dead, unloaded or pending_rebind,
            // makes the actor unresponsive.
            if (!"active".equals(anchor.state())) return InteractionResult.PASS;
            // tryDeliver checks what the player holds in the hand used; its result only decides
            // whether the confirmation message is sent.
            boolean delivered = StoryItemService.tryDeliver(serverPlayer, campaign, actor, hand);
            if (delivered) {
                serverPlayer.sendSystemMessage(Component.translatable("albera.actor.delivered", actor.displayName()));
            }
            // Here the anchor state is always "active", so dialogues that require "downed" or
            // "dead" never match on this path.
            String line = chooseDialogue(serverPlayer, campaign, actor, anchor.state());
            // chooseDialogue returns an empty string when no dialogue matches, and in that case
            // nothing is sent.
            if (!line.isBlank()) {
                serverPlayer.sendSystemMessage(Component.literal(actor.displayName() + ": " + line));
            }
            // Evaluation runs on every sneak-use of an active actor, whether or not anything was
            // delivered or said.
            AlberaMod.getProgressManager().triggerEvaluation(serverPlayer, new ActorInteraction(campaign.id(), actor.id()));
            return InteractionResult.SUCCESS;
        });

        // Returning false cancels the damage. The attacker is checked first, then the victim, so a
        // passive actor cannot hurt even another protected-policy actor.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            ActorWorldState state = AlberaMod.getActorWorldState();
            if (state == null) return true;

            // When the attacker is a bound actor whose behavior is "passive" or
            // "minecraft:villager" (compared case-insensitively, without trimming), all damage it
            // deals is cancelled, whatever the target.
            if (source.getEntity() != null) {
                ActorAnchor attackerAnchor = state.findByEntity(source.getEntity().getUUID());
                if (attackerAnchor != null) {
                    Campaign camp = AlberaMod.getLoadedCampaigns().get(attackerAnchor.campaignId());
                    ActorDefinition attackerDef = camp == null ? null : camp.findActor(attackerAnchor.actorId());
                    if (attackerDef != null && ("passive".equalsIgnoreCase(attackerDef.behavior()) || "minecraft:villager".equalsIgnoreCase(attackerDef.behavior()))) {
                        return false; // Passive actors never deal damage
                    }
                }
            }

            // Unbound victims, and anchors whose campaign or definition is no longer loaded, take
            // damage normally.
            ActorAnchor anchor = state.findByEntity(entity.getUUID());
            if (anchor == null) return true;
            Campaign campaign = AlberaMod.getLoadedCampaigns().get(anchor.campaignId());
            ActorDefinition actor = campaign == null ? null : campaign.findActor(anchor.actorId());
            if (actor == null) return true;

            // Both of these policies make the actor immune to every damage source.
            if ("protected".equals(actor.lifePolicy())) return false;
            if ("scripted_death".equals(actor.lifePolicy())) return false; // Block all damage

            // The damage goes through only once the state reports that protection for this
            // campaign and actor pair has been released.
            if ("protected_until".equals(actor.lifePolicy())) {
                return state.isProtectionReleased(anchor.campaignId(), anchor.actorId());
            }
            // Under the downed policy, an actor that is already downed takes no damage. A hit at
            // or above current health (for example 6 damage at 5 health) is cancelled instead:
            // health drops to 1, and the actor gets Slowness V (amplifier 4) and Glowing for 6000
            // ticks, which is five minutes. Non-lethal hits fall through and apply normally.
            if ("downed".equals(actor.lifePolicy())) {
                if ("downed".equals(anchor.state())) return false;
                if (amount >= entity.getHealth()) {
                    entity.setHealth(1.0f);
                    if (entity instanceof LivingEntity living) {
                        living.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOWNESS, 6_000, 4, false, false));
                        living.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.GLOWING, 6_000, 0, false, false));
                    }
                    // The downed anchor records the damage type's message id and the game time,
                    // and is saved before the damage is cancelled.
                    state.put(anchor.downed(source.getMsgId(), entity.level().getGameTime()));
                    AlberaMod.getInstance().saveActorWorldState();
                    return false;
                }
            }
            return true;
        });

        // Records the death on the anchor: the cause's message id, the killer's UUID (an empty
        // string when there is no entity source), the dimension, the position and the game time.
        // It is saved before any quest logic runs.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            ActorWorldState state = AlberaMod.getActorWorldState();
            if (state == null) return;
            ActorAnchor anchor = state.findByEntity(entity.getUUID());
            if (anchor == null) return;
            Entity agent = source.getEntity();
            state.put(anchor.died(source.getMsgId(), agent == null ? "" : agent.getUUID().toString(), entity.level().dimension().identifier().toString(), entity.getX(), entity.getY(), entity.getZ(), entity.level().getGameTime()));
            AlberaMod.getInstance().saveActorWorldState();
            Campaign campaign = AlberaMod.getLoadedCampaigns().get(anchor.campaignId());
            ActorDefinition actor = campaign == null ? null : campaign.findActor(anchor.actorId());
            // Only the fail_on_death policy fails a quest; failQuestOnDeath from the definition
            // names which quest.
            if (actor != null && "fail_on_death".equals(actor.lifePolicy())) {
                AlberaMod.getProgressManager().failQuestOnActorDeath(anchor.campaignId(), anchor.actorId(), actor.failQuestOnDeath());
            }
            // Every online player is re-evaluated for this campaign, not only the one who killed
            // the actor.
            if (entity.level().getServer() != null) {
                for (ServerPlayer player : entity.level().getServer().getPlayerList().getPlayers()) {
                    AlberaMod.getProgressManager().evaluatePlayerCampaign(player, anchor.campaignId(), null);
                }
            }
        });

        // Runs each time an entity is added to a level, including when its chunk loads, and
        // handles entities that were bound in earlier sessions.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            ActorWorldState state = AlberaMod.getActorWorldState();
            if (state == null) return;

            String uuidStr = entity.getUUID().toString();
            // A UUID listed among the retired incarnations is reverted or discarded as soon as it
            // appears. Its entry is then cleared, so this happens only once.
            if (state.retiredIncarnations().containsKey(uuidStr)) {
                revertOrDiscardEntity(entity);
                state.clearRetiredIncarnation(uuidStr);
                AlberaMod.getInstance().saveActorWorldState();
                return;
            }

            // Strip actors whose campaign is excluded or no longer loaded
            for (String tag : entity.entityTags()) {
                // The campaign id is taken from "albera:campaign:<id>". Leaving the loop right
                // after reverting avoids walking on over the tag set that the revert has just
                // changed.
                if (tag.startsWith("albera:campaign:")) {
                    String campId = tag.substring("albera:campaign:".length());
                    if (CampaignExclusions.isExcluded(campId) || !AlberaMod.getLoadedCampaigns().containsKey(campId)) {
                        revertOrDiscardEntity(entity);
                        break;
                    }
                } else if (tag.startsWith("albera:actor:")) {
                    String fullActorId = tag.substring("albera:actor:".length());
                    // The "campaign|actor" form carries the campaign id before the pipe. The bare
                    // "albera:actor:<id>" form has no pipe and goes to the else branch.
                    if (fullActorId.contains("|")) {
                        // For example, "albera:actor:main|guide" yields the campaign id "main".
                        String campId = fullActorId.substring(0, fullActorId.indexOf('|'));
                        if (CampaignExclusions.isExcluded(campId) || !AlberaMod.getLoadedCampaigns().containsKey(campId)) {
                            revertOrDiscardEntity(entity);
                            break;
                        }
                    } else {
                        // A bare id such as "main/guide" belongs to a loaded campaign when it
                        // equals that campaign's id or starts with "<id>/". It is stripped only if
                        // no loaded campaign matches and its first "/" segment is excluded; a bare
                        // id whose campaign is simply unloaded is kept.
                        boolean belongsToActiveCampaign = false;
                        for (String campId : AlberaMod.getLoadedCampaigns().keySet()) {
                            if (fullActorId.startsWith(campId + "/") || fullActorId.equals(campId)) {
                                belongsToActiveCampaign = true;
                                break;
                            }
                        }
                        if (!belongsToActiveCampaign && CampaignExclusions.isExcluded(fullActorId.split("/")[0])) {
                            revertOrDiscardEntity(entity);
                            // Unlike the breaks above, this returns at once, so the customization
                            // pass below is skipped for this entity.
                            return;
                        }
                    }
                }
            }

            // Customization is reapplied on every load because AI goals added at runtime are not
            // part of saved entity data, so the behavior setup has to be rebuilt.
            ActorAnchor anchor = state.findByEntity(entity.getUUID());
            if (anchor != null) {
                Campaign c = AlberaMod.getLoadedCampaigns().get(anchor.campaignId());
                if (c != null) {
                    ActorDefinition def = c.findActor(anchor.actorId());
                    if (def != null) {
                        applyActorCustomization(def, entity);
                    }
                }
            }
        });
    }

    /**
     * Called with one player. It registers the village the player stands in, then tries to bind
     * every loaded campaign's actors whose anchors match the player's surroundings.
     */
    public static void discoverAndCast(ServerPlayer player) {
        ActorWorldState state = AlberaMod.getActorWorldState();
        if (state == null || !(player.level() instanceof ServerLevel level)) return;
        String dimension = level.dimension().identifier().toString();
        // Outside a village, villageIndex stays 0. That is harmless, because village anchors also
        // require inVillage.
        boolean inVillage = level.isVillage(player.blockPosition());
        int villageIndex = 0;
        if (inVillage) {
            int oldCount = state.settlements().size();
            villageIndex = state.discoverSettlement(dimension, player.getBlockX(), player.getBlockY(), player.getBlockZ());
            // discoverSettlement returns the index of the settlement, new or existing; the state
            // is saved only when the settlement count grew.
            if (state.settlements().size() != oldCount) {
                AlberaMod.getInstance().saveActorWorldState();
            }
        }

        for (Campaign campaign : AlberaMod.getLoadedCampaigns().values()) {
            for (ActorDefinition actor : campaign.actors()) {
                // An actor with no anchor is always eligible. A dead anchor is recast only under
                // replaceable or recoverable. A pending_rebind anchor is recast under the six
                // listed policies, so fail_on_death is not among them. Active, downed and unloaded
                // anchors are skipped.
                ActorAnchor previous = state.get(campaign.id(), actor.id());
                boolean isRebindable = previous != null && (
                    ("dead".equals(previous.state()) && List.of("replaceable", "recoverable").contains(actor.lifePolicy())) ||
                    ("pending_rebind".equals(previous.state()) && List.of("protected", "protected_until", "scripted_death", "replaceable", "recoverable", "downed").contains(actor.lifePolicy()))
                );
                if (previous != null && !isRebindable) continue;
                if (!matchesAnchorLocation(campaign.id(), actor, level, player, inVillage, villageIndex)) continue;

                // Candidates lie within 48 blocks of the player's bounding box and are living,
                // unnamed, not already bound, matching the selector and eligible by profession.
                // Requiring no custom name skips actors that are already cast and mobs the players
                // have named.
                List<Entity> candidates = level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(48.0), candidate -> candidate instanceof LivingEntity && candidate.getCustomName() == null && !state.isEntityBound(candidate.getUUID()) && matches(actor.entitySelector(), candidate) && matchesProfession(actor, candidate));
                // Sorting by UUID string makes the choice depend only on which entities are
                // present, not on the order the level lookup returns them.
                candidates.sort(Comparator.comparing(e -> e.getUUID().toString()));
                // A fallback spawn is tried only when no entity nearby qualifies; a null result
                // skips this actor until a later call.
                Entity chosen = candidates.isEmpty() ? spawnFallback(actor, level, player) : candidates.getFirst();
                if (chosen == null) continue;
                // The anchor stores the entity's UUID, registry type id, dimension and position.
                // The tags that follow cover the "campaign|actor" form, the actor_id form and the
                // bare form, which ENTITY_LOAD and clearCampaignActors read back.
                state.bind(campaign.id(), actor.id(), chosen.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(chosen.getType()).toString(), dimension, chosen.getX(), chosen.getY(), chosen.getZ());
                chosen.setCustomName(Component.literal(actor.displayName()));
                chosen.setCustomNameVisible(true);
                chosen.addTag("albera:campaign:" + campaign.id());
                chosen.addTag("albera:actor:" + campaign.id() + "|" + actor.id());
                chosen.addTag("albera:actor_id:" + actor.id());
                chosen.addTag("albera:actor:" + actor.id());
                applyActorCustomization(actor, chosen);
                // The state is saved after each bind, so an actor already bound stays recorded
                // even if a later actor in this loop fails.
                AlberaMod.getInstance().saveActorWorldState();
            }
        }
    }

    /**
     * A null anchorType behaves as "village", and so does any unknown value through the default
     * branch. Each case tests only the player's current position or progress, never the candidate
     * entity's.
     */
    private static boolean matchesAnchorLocation(String campaignId, ActorDefinition actor, ServerLevel level, ServerPlayer player, boolean inVillage, int villageIndex) {
        String type = actor.anchorType() == null ? "village" : actor.anchorType();
        switch (type) {
            case "free":
                return true;
            case "near_player":
                if (player == null) return false;
                // For near_player, a non-blank anchorTarget names a quest that must be COMPLETED
                // or CLAIMED for this player; a quest with no progress entry blocks the cast.
                String reqQuest = actor.anchorTarget() != null ? actor.anchorTarget().trim() : "";
                if (!reqQuest.isBlank()) {
                    QuestProgress questProg = AlberaMod.getProgressManager().getOrInitProgress(player, campaignId).getQuest(reqQuest);
                    if (questProg == null) return false;
                    QuestState qState = questProg.state();
                    return qState == QuestState.COMPLETED || qState == QuestState.CLAIMED;
                }
                return true;
            case "village":
                // Village anchors match only the settlement whose discovery index equals the
                // actor's configured index.
                return inVillage && actor.settlementDiscoveryIndex() == villageIndex;
            case "structure":
                if (actor.anchorTarget().isBlank()) return false;
                Identifier targetId = Identifier.tryParse(actor.anchorTarget());
                if (targetId == null) return false;
                // Matches when the player's block position lies inside any structure whose
                // registry id equals the target. A target that cannot be parsed never matches.
                Map<Structure, LongSet> structures = level.structureManager().getAllStructuresAt(player.blockPosition());
                for (Map.Entry<Structure, LongSet> entry : structures.entrySet()) {
                    Identifier structureId = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(entry.getKey());
                    if (structureId != null && structureId.equals(targetId)) {
                        return true;
                    }
                }
                return false;
            case "biome":
                if (actor.anchorTarget().isBlank()) return false;
                Identifier biomeId = Identifier.tryParse(actor.anchorTarget());
                Optional<ResourceKey<Biome>> biomeKey = level.getBiome(player.blockPosition()).unwrapKey();
                // Compares the registry key of the biome at the player's block with the target. A
                // biome holder with no key, or a target that cannot be parsed, gives false.
                return biomeId != null && biomeKey.isPresent() && biomeKey.get().identifier().equals(biomeId);
            case "dimension":
                if (actor.anchorTarget().isBlank()) return false;
                Identifier dimId = Identifier.tryParse(actor.anchorTarget());
                return dimId != null && level.dimension().identifier().equals(dimId);
            case "coordinates":
                // For coordinates, a non-blank anchorTarget acts as a dimension filter; a target
                // that cannot be parsed is ignored rather than rejected.
                if (!actor.anchorTarget().isBlank()) {
                    Identifier dim = Identifier.tryParse(actor.anchorTarget());
                    if (dim != null && !level.dimension().identifier().equals(dim)) {
                        return false;
                    }
                }
                // This is a sphere test on squared distances, with the radius defaulting to 32
                // when not positive. A player at (10, 64, 0) with an anchor at (0, 64, 0) and
                // radius 0 gives 100 against 1024, which matches.
                double dx = player.getX() - actor.anchorX();
                double dy = player.getY() - actor.anchorY();
                double dz = player.getZ() - actor.anchorZ();
                double radius = actor.anchorRadius() > 0 ? actor.anchorRadius() : 32.0;
                return (dx * dx + dy * dy + dz * dz) <= (radius * radius);
            default:
                return inVillage && actor.settlementDiscoveryIndex() == villageIndex;
        }
    }

    /**
     * Two passes. The first removes retired entities that are loaded right now. The second brings
     * every anchor's state in line with whether its entity is present. One save at the end covers
     * all changes.
     */
    public static void reconcile(MinecraftServer server) {
        ActorWorldState state = AlberaMod.getActorWorldState();
        if (state == null) return;
        boolean changed = false;
        for (Map.Entry<String, String> entry : state.retiredIncarnations().entrySet()) {
            java.util.UUID retiredUuid = java.util.UUID.fromString(entry.getKey());
            Entity oldEntity = null;
            // A retired UUID not found in any level keeps its entry, so ENTITY_LOAD can handle it
            // when the entity loads later.
            for (ServerLevel level : server.getAllLevels()) {
                oldEntity = level.getEntity(retiredUuid);
                if (oldEntity != null) break;
            }
            if (oldEntity != null) {
                revertOrDiscardEntity(oldEntity);
                state.clearRetiredIncarnation(entry.getKey());
                changed = true;
            }
        }

        for (ActorAnchor anchor : state.snapshot().values()) {
            // A dead anchor under replaceable or recoverable becomes pending_rebind so
            // discoverAndCast can recast it; other dead anchors stay dead. Either way, dead
            // anchors get no location tracking.
            if ("dead".equals(anchor.state())) {
                    Campaign campaign = AlberaMod.getLoadedCampaigns().get(anchor.campaignId());
                    ActorDefinition actor = campaign == null ? null : campaign.findActor(anchor.actorId());
                    if (actor != null && List.of("replaceable", "recoverable").contains(actor.lifePolicy())) {
                        state.put(anchor.withState("pending_rebind", null));
                        changed = true;
                    }
                    continue;
                }
                // An anchor that has never been bound to an entity UUID has nothing to track.
                if (anchor.entityUuid() == null) continue;
                Entity loaded = null;
                ServerLevel lastLevel = null;
                // lastLevel remembers the level of the anchor's recorded dimension. It is read
                // only when the entity is not found, and in that case the loop has visited every
                // level.
                for (ServerLevel level : server.getAllLevels()) {
                    if (level.dimension().identifier().toString().equals(anchor.dimension())) {
                        lastLevel = level;
                    }
                    Entity found = level.getEntity(anchor.entityUuid());
                    if (found != null) {
                        loaded = found;
                        break;
                    }
                }
                if (loaded != null) {
                    // A found entity refreshes its anchor when the anchor is neither active nor
                    // downed (for example, an unloaded entity that came back), or when the entity
                    // has drifted more than 16 blocks from the stored position (256 is 16
                    // squared).
                    if (!"active".equals(anchor.state()) && !"downed".equals(anchor.state()) || loaded.distanceToSqr(anchor.x(), anchor.y(), anchor.z()) > 256.0D) {
                        state.put(anchor.observed(loaded.level().dimension().identifier().toString(), loaded.getX(), loaded.getY(), loaded.getZ()));
                        changed = true;
                    }
                } else {
                    // The anchor's chunk is loaded but the entity is missing. The first such pass
                    // stores the current game time. An unloaded anchor that has been missing for
                    // at least 200 ticks then becomes pending_rebind. For example, missing at tick
                    // 1000 means no change at 1150 and a rebind at 1200.
                    if (lastLevel != null && lastLevel.hasChunkAt(BlockPos.containing(anchor.x(), anchor.y(), anchor.z()))) {
                        if ("unloaded".equals(anchor.state()) && anchor.missingSinceGameTime() == 0L) {
                            state.put(anchor.missingAt(lastLevel.getGameTime()));
                            changed = true;
                        } else if ("active".equals(anchor.state()) || "downed".equals(anchor.state())) {
                            state.put(anchor.missingAt(lastLevel.getGameTime()));
                            changed = true;
                        } else if ("unloaded".equals(anchor.state()) && (lastLevel.getGameTime() - anchor.missingSinceGameTime() >= 200L)) {
                            state.put(anchor.withState("pending_rebind", null));
                            changed = true;
                        }
                    } else if (!"unloaded".equals(anchor.state()) || anchor.missingSinceGameTime() != 0L) {
                        state.put(anchor.missingAt(0L));
                        changed = true;
                    }
                }
        }
        if (changed) {
            AlberaMod.getInstance().saveActorWorldState();
        }
    }

    /**
     * clearCampaign drops the campaign's anchors and returns their entity UUIDs; those found
     * loaded are reverted.
     */
    public static void clearCampaignActors(MinecraftServer server, String campaignId) {
        ActorWorldState state = AlberaMod.getActorWorldState();
        if (state == null) return;
        java.util.List<java.util.UUID> removedUuids = state.clearCampaign(campaignId);
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                for (java.util.UUID uuid : removedUuids) {
                    Entity entity = level.getEntity(uuid);
                    if (entity != null) {
                        revertOrDiscardEntity(entity);
                    }
                }
                // A full scan also reverts entities that still carry this campaign's tag or
                // "campaign|actor" tag even though no anchor points at them. Bare
                // "albera:actor:<actorId>" tags are not matched here.
                for (Entity entity : level.getAllEntities()) {
                    for (String tag : entity.entityTags()) {
                        if (tag.equals("albera:campaign:" + campaignId) || tag.startsWith("albera:actor:" + campaignId + "|")) {
                            revertOrDiscardEntity(entity);
                            break;
                        }
                    }
                }
            }
        }
        // The save happens even when server is null, so the cleared anchors persist without any
        // world cleanup.
        AlberaMod.getInstance().saveActorWorldState();
    }

    /**
     * Actors dropped from the reloaded definition are unbound and their entities reverted. Then
     * every remaining actor goes through hotReloadActor. Each unbound or unloaded actor starts its
     * own discovery pass over all online players.
     */
    public static void hotReloadCampaignActors(MinecraftServer server, Campaign campaign) {
        if (server == null || campaign == null) return;
        ActorWorldState state = AlberaMod.getActorWorldState();
        if (state == null) return;

        java.util.Set<String> activeIds = new java.util.HashSet<>();
        for (ActorDefinition actor : campaign.actors()) {
            activeIds.add(actor.id());
        }

        for (ActorAnchor anchor : state.snapshot().values()) {
            // Comparison is by actor id only, so an actor that still exists but has a changed
            // definition is handled by hotReloadActor rather than removed.
            if (anchor.campaignId().equals(campaign.id()) && !activeIds.contains(anchor.actorId())) {
                java.util.UUID removedUuid = state.removeActor(campaign.id(), anchor.actorId());
                if (removedUuid != null) {
                    for (ServerLevel level : server.getAllLevels()) {
                        Entity e = level.getEntity(removedUuid);
                        if (e != null) {
                            revertOrDiscardEntity(e);
                        }
                    }
                }
            }
        }

        for (ActorDefinition actor : campaign.actors()) {
            hotReloadActor(server, campaign, actor);
        }
    }

    /**
     * Reapplies one actor's definition to its live entity, or falls back to discovery.
     * discoverAndCast tries every loaded campaign, not just this actor's.
     */
    public static void hotReloadActor(MinecraftServer server, Campaign campaign, dev.albera.definition.ActorDefinition actor) {
        if (server == null || campaign == null || actor == null) return;
        ActorWorldState state = AlberaMod.getActorWorldState();
        if (state == null) return;

        ActorAnchor anchor = state.get(campaign.id(), actor.id());
        if (anchor == null || anchor.entityUuid() == null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                discoverAndCast(player);
            }
            return;
        }

        Entity entity = null;
        ServerLevel entityLevel = null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(anchor.entityUuid());
            if (found != null) {
                entity = found;
                entityLevel = level;
                break;
            }
        }

        if (entity == null || entityLevel == null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                discoverAndCast(player);
            }
            return;
        }

        // When the entity still fits the selector, it keeps its identity: customization and tags
        // are reapplied (the bare "albera:actor:<id>" tag is not added here), and the anchor's
        // position is refreshed.
        boolean typeMatches = matches(actor.entitySelector(), entity);
        if (typeMatches) {
            applyActorCustomization(actor, entity);
            entity.addTag("albera:campaign:" + campaign.id());
            entity.addTag("albera:actor:" + campaign.id() + "|" + actor.id());
            entity.addTag("albera:actor_id:" + actor.id());
            state.put(anchor.observed(entityLevel.dimension().identifier().toString(), entity.getX(), entity.getY(), entity.getZ()));
            AlberaMod.getInstance().saveActorWorldState();
        } else {
            // Position and rotation are captured so a replacement can take the old entity's place
            // and facing.
            double x = entity.getX();
            double y = entity.getY();
            double z = entity.getZ();
            float yRot = entity.getYRot();
            float xRot = entity.getXRot();

            // The old entity is discarded outright, even if it was recruited rather than spawned.
            entity.discard();

            net.minecraft.resources.Identifier id = null;
            // A tag selector starting with "#" gives no concrete type. Then nothing replaces the
            // discarded entity, and the anchor keeps the old UUID.
            if (!actor.entitySelector().startsWith("#")) {
                id = net.minecraft.resources.Identifier.tryParse(actor.entitySelector());
            }
            if (id != null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id);
                if (type != null) {
                    Entity replacement = type.create(entityLevel, net.minecraft.world.entity.EntitySpawnReason.EVENT);
                    if (replacement != null) {
                        replacement.setPos(x, y, z);
                        replacement.setYRot(yRot);
                        replacement.setXRot(xRot);
                        // "albera:spawned" marks the replacement as created here, so a later
                        // revert discards it instead of un-recruiting it.
                        replacement.addTag("albera:spawned");
                        replacement.addTag("albera:campaign:" + campaign.id());
                        replacement.addTag("albera:actor:" + campaign.id() + "|" + actor.id());
                        replacement.addTag("albera:actor_id:" + actor.id());
                        replacement.addTag("albera:actor:" + actor.id());
                        applyActorCustomization(actor, replacement);
                        // The anchor is rebound, and saved, only when the level accepts the new
                        // entity.
                        if (entityLevel.addFreshEntity(replacement)) {
                            state.bind(campaign.id(), actor.id(), replacement.getUUID(),
                                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(replacement.getType()).toString(),
                                entityLevel.dimension().identifier().toString(), x, y, z);
                            AlberaMod.getInstance().saveActorWorldState();
                        }
                    }
                }
            }
        }
    }

    /**
     * Entities this code spawned are removed. Recruited entities lose their name, invulnerability,
     * disabled AI and every "albera:" tag.
     */
    public static void revertOrDiscardEntity(Entity entity) {
        // Within this class, only spawnFallback and hotReloadActor add "albera:spawned".
        if (entity.entityTags().contains("albera:spawned")) {
            entity.discard();
        } else {
            entity.setCustomName(null);
            entity.setCustomNameVisible(false);
            entity.setInvulnerable(false);
            // Clearing NoAi undoes the stationary setting. The goals added by
            // applyActorCustomization and the persistence flag stay in place.
            if (entity instanceof Mob mob) {
                if (mob.isNoAi()) {
                    mob.setNoAi(false);
                }
            }
            // The tags are copied first because removeTag changes the set being iterated.
            java.util.ArrayList<String> tags = new java.util.ArrayList<>(entity.entityTags());
            for (String tag : tags) {
                if (tag.startsWith("albera:")) {
                    entity.removeTag(tag);
                }
            }
        }
    }

    /**
     * Creates a new entity of the selector's concrete type when the definition allows spawning.
     * Tag selectors, unknown types, non-living results and a refused addFreshEntity all return
     * null.
     */
    private static Entity spawnFallback(ActorDefinition actor, ServerLevel level, ServerPlayer player) {
        // Spawning is allowed by an explicit "spawn" fallback, by the replaceable or recoverable
        // policies, or by any near_player anchor.
        boolean allowSpawn = "spawn".equals(actor.fallback()) || "replaceable".equals(actor.lifePolicy()) || "recoverable".equals(actor.lifePolicy()) || "near_player".equals(actor.anchorType());
        if (!allowSpawn) return null;
        Identifier id = null;
        if (!actor.entitySelector().startsWith("#")) {
            id = Identifier.tryParse(actor.entitySelector());
        }
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            if (type == null) return null;
            Entity entity = type.create(level, EntitySpawnReason.EVENT);
            if (entity instanceof LivingEntity living) {
                applyActorCustomization(actor, living);

                if ("near_player".equals(actor.anchorType()) && player != null) {
                    // Place the actor in front of the player, facing them
                    float yawRad = (float) Math.toRadians(player.getYRot());
                    double dist = 3.5;
                    // With Minecraft yaw, 0 faces +Z and the forward vector is (-sin, cos); yaw 90
                    // faces -X, so the actor lands 3.5 blocks toward -X.
                    double posX = player.getX() - Math.sin(yawRad) * dist;
                    double posZ = player.getZ() + Math.cos(yawRad) * dist;
                    BlockPos bp = BlockPos.containing(posX, player.getY(), posZ);
                    int surfaceY = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.getX(), bp.getZ());
                    // The actor is raised to the motion-blocking surface if that is above the
                    // player, so it is not placed inside terrain. A surface height of 0 or below
                    // keeps the player's Y.
                    double posY = surfaceY > 0 ? Math.max(player.getY(), surfaceY) : player.getY();
                    entity.setPos(posX, posY, posZ);
                    // Adding 180 makes the actor face the player; the modulo keeps, for example,
                    // 270 + 180 at 90.
                    entity.setYRot((player.getYRot() + 180.0f) % 360.0f);
                } else if ("coordinates".equals(actor.anchorType()) && (actor.anchorX() != 0 || actor.anchorY() != 0 || actor.anchorZ() != 0)) {
                    entity.setPos(actor.anchorX(), actor.anchorY(), actor.anchorZ());
                } else {
                    // Spread actors around the player deterministically by id
                    int index = Math.abs(actor.id().hashCode()) % 8;
                    double angle = index * (Math.PI / 4.0);
                    double dist = 2.5 + (index % 3) * 1.0;
                    double posX = player.getX() + Math.cos(angle) * dist;
                    double posZ = player.getZ() + Math.sin(angle) * dist;
                    BlockPos bp = BlockPos.containing(posX, player.getY(), posZ);
                    int surfaceY = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.getX(), bp.getZ());
                    double posY = surfaceY > 0 ? Math.max(player.getY(), surfaceY) : player.getY();
                    entity.setPos(posX, posY, posZ);
                }

                // The spawned tag is added before the entity enters the level, so it is present in
                // the entity's first saved data.
                entity.addTag("albera:spawned");
                return level.addFreshEntity(entity) ? entity : null;
            }
        }
        return null;
    }

    /**
     * This field is cached once. TARGET_SELECTOR_RESOLVED keeps a failed lookup from being
     * retried, so a null result is cached as well.
     */
    private static java.lang.reflect.Field TARGET_SELECTOR_FIELD = null;
    private static boolean TARGET_SELECTOR_RESOLVED = false;

    // Locates Mob's target selector field by reflection, resolved once
    private static synchronized java.lang.reflect.Field getTargetSelectorField() {
        if (!TARGET_SELECTOR_RESOLVED) {
            TARGET_SELECTOR_RESOLVED = true;
            try {
                // The target selector is taken to be the first GoalSelector-typed field on Mob
                // that is not named "goalSelector".
                for (java.lang.reflect.Field f : Mob.class.getDeclaredFields()) {
                    if (GoalSelector.class.isAssignableFrom(f.getType()) && !f.getName().equals("goalSelector")) {
                        f.setAccessible(true);
                        TARGET_SELECTOR_FIELD = f;
                        break;
                    }
                }
                if (TARGET_SELECTOR_FIELD == null) {
                    // Without a break, this fallback keeps the last GoalSelector field in
                    // declaration order. Any reflection exception leaves the field null, and
                    // callers then skip their target-selector edits.
                    for (java.lang.reflect.Field f : Mob.class.getDeclaredFields()) {
                        if (GoalSelector.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            TARGET_SELECTOR_FIELD = f;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        return TARGET_SELECTOR_FIELD;
    }

    /**
     * Used when an actor is cast, spawned, loaded or hot-reloaded. It sets the name, villager
     * data, equipment, sun protection, AI behavior and home area on living entities; for
     * non-living entities it does nothing.
     */
    public static void applyActorCustomization(ActorDefinition actor, Entity entity) {
        if (entity instanceof LivingEntity living) {
            if (actor.displayName() != null && !actor.displayName().isBlank()) {
                living.setCustomName(net.minecraft.network.chat.Component.literal(actor.displayName()));
                living.setCustomNameVisible(true);
            }

            if (living instanceof net.minecraft.world.entity.npc.villager.Villager v) {
                // A blank profession or "none" leaves the profession alone, and ids that do not
                // resolve are silently ignored. Level and XP are raised to at least 1, because
                // vanilla lets a villager with zero XP lose its profession when it has no
                // workstation.
                if (!actor.villagerProfession().isBlank() && !"none".equalsIgnoreCase(actor.villagerProfession())) {
                    net.minecraft.resources.Identifier profId = net.minecraft.resources.Identifier.tryParse(actor.villagerProfession());
                    if (profId != null && net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.containsKey(profId)) {
                        net.minecraft.world.entity.npc.villager.VillagerProfession prof = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.getValue(profId);
                        if (prof != null) {
                            net.minecraft.world.entity.npc.villager.VillagerData vData = v.getVillagerData()
                                .withProfession(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(prof));
                            if (vData.level() <= 0) {
                                vData = vData.withLevel(1);
                            }
                            v.setVillagerData(vData);
                            if (v.getVillagerXp() <= 0) {
                                v.setVillagerXp(1);
                            }
                        }
                    }
                }
                // The villager type is set separately, on top of the data just written, so the
                // profession change made above is kept.
                if (!actor.villagerType().isBlank()) {
                    net.minecraft.resources.Identifier typeId = net.minecraft.resources.Identifier.tryParse(actor.villagerType());
                    if (typeId != null && net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.containsKey(typeId)) {
                        net.minecraft.world.entity.npc.villager.VillagerType vType = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.getValue(typeId);
                        if (vType != null) {
                            v.setVillagerData(v.getVillagerData()
                                .withType(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.wrapAsHolder(vType)));
                        }
                    }
                }
            } else if (living instanceof net.minecraft.world.entity.monster.zombie.ZombieVillager zv) {
                // Zombie villagers get the same profession and type handling through their own
                // villager data.
                if (!actor.villagerProfession().isBlank() && !"none".equalsIgnoreCase(actor.villagerProfession())) {
                    net.minecraft.resources.Identifier profId = net.minecraft.resources.Identifier.tryParse(actor.villagerProfession());
                    if (profId != null && net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.containsKey(profId)) {
                        net.minecraft.world.entity.npc.villager.VillagerProfession prof = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.getValue(profId);
                        if (prof != null) {
                            net.minecraft.world.entity.npc.villager.VillagerData vData = zv.getVillagerData()
                                .withProfession(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(prof));
                            if (vData.level() <= 0) {
                                vData = vData.withLevel(1);
                            }
                            zv.setVillagerData(vData);
                            if (zv.getVillagerXp() <= 0) {
                                zv.setVillagerXp(1);
                            }
                        }
                    }
                }
                if (!actor.villagerType().isBlank()) {
                    net.minecraft.resources.Identifier typeId = net.minecraft.resources.Identifier.tryParse(actor.villagerType());
                    if (typeId != null && net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.containsKey(typeId)) {
                        net.minecraft.world.entity.npc.villager.VillagerType vType = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.getValue(typeId);
                        if (vType != null) {
                            zv.setVillagerData(zv.getVillagerData()
                                .withType(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.wrapAsHolder(vType)));
                        }
                    }
                }
            }

            // Without an equipment block, the drop chance defaults to 0.085. Every slot is
            // written, so a missing, blank or unknown item clears whatever that slot held.
            float dropChance = actor.equipment() != null ? actor.equipment().dropChance() : 0.085f;
            applySlotItem(living, EquipmentSlot.MAINHAND, actor.equipment() != null ? actor.equipment().mainHand() : null, dropChance);
            applySlotItem(living, EquipmentSlot.OFFHAND, actor.equipment() != null ? actor.equipment().offHand() : null, dropChance);
            applySlotItem(living, EquipmentSlot.HEAD, actor.equipment() != null ? actor.equipment().head() : null, dropChance);
            applySlotItem(living, EquipmentSlot.CHEST, actor.equipment() != null ? actor.equipment().chest() : null, dropChance);
            applySlotItem(living, EquipmentSlot.LEGS, actor.equipment() != null ? actor.equipment().legs() : null, dropChance);
            applySlotItem(living, EquipmentSlot.FEET, actor.equipment() != null ? actor.equipment().feet() : null, dropChance);

            // Undead without a helmet would burn in daylight
            if (living.isInvertedHealAndHarm()) {
                // With a helmet, any Fire Resistance is removed, including one from another
                // source. Without a helmet, it is granted for Integer.MAX_VALUE ticks.
                if (living.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
                    living.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));
                } else {
                    living.removeEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE);
                }
            }

            if (living instanceof net.minecraft.world.entity.Mob mob) {
                // Requiring persistence keeps actor mobs from despawning. A stationary actor has
                // its AI switched off entirely, and none of the behavior goals below are added.
                mob.setPersistenceRequired();
                if (actor.stationary()) {
                    mob.setNoAi(true);
                } else {
                    mob.setNoAi(false);

                    // The behavior is trimmed and lower-cased. For the passive group, the target
                    // selector is wiped completely, and movement goals lose any class whose simple
                    // name contains "attack", "target" or "strike" (MeleeAttackGoal, for example).
                    // Swimming, strolling and look-around goals are added in their place.
                    String behavior = actor.behavior() == null ? "" : actor.behavior().trim().toLowerCase(java.util.Locale.ROOT);
                    if ("minecraft:villager".equals(behavior) || "passive".equals(behavior)) {
                        try {
                            java.lang.reflect.Field tf = getTargetSelectorField();
                            if (tf != null) {
                                GoalSelector ts = (GoalSelector) tf.get(mob);
                                if (ts != null) {
                                    ts.removeAllGoals(g -> true);
                                }
                            }
                        } catch (Exception ignored) {}
                        mob.setTarget(null);
                        mob.setAggressive(false);
                        mob.getGoalSelector().removeAllGoals(goal -> {
                            String className = goal.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
                            return className.contains("attack") || className.contains("target") || className.contains("strike");
                        });
                        mob.getGoalSelector().addGoal(1, new net.minecraft.world.entity.ai.goal.FloatGoal(mob));
                        mob.getGoalSelector().addGoal(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(mob, net.minecraft.world.entity.player.Player.class, 8.0f));
                        mob.getGoalSelector().addGoal(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(mob));
                        if (mob instanceof net.minecraft.world.entity.PathfinderMob pm) {
                            mob.getGoalSelector().addGoal(6, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(pm, 0.6));
                        }
                    } else if ("minecraft:iron_golem".equals(behavior) || "guard".equals(behavior)) {
                        try {
                            java.lang.reflect.Field tf = getTargetSelectorField();
                            if (tf != null) {
                                GoalSelector ts = (GoalSelector) tf.get(mob);
                                if (ts != null) {
                                    ts.removeAllGoals(goal -> {
                                        String className = goal.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
                                        return className.contains("player");
                                    });
                                    if (mob instanceof PathfinderMob pm) {
                                        ts.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal(pm, net.minecraft.world.entity.monster.Monster.class, true));
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                        if (mob.getTarget() instanceof net.minecraft.world.entity.player.Player) {
                            mob.setTarget(null);
                            mob.setAggressive(false);
                        }
                        if (mob instanceof PathfinderMob pm) {
                            mob.getGoalSelector().addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(pm, 1.0, false));
                        }
                    } else if ("minecraft:zombie".equals(behavior) || "hostile".equals(behavior)) {
                        try {
                            java.lang.reflect.Field tf = getTargetSelectorField();
                            if (tf != null) {
                                GoalSelector ts = (GoalSelector) tf.get(mob);
                                if (ts != null && mob instanceof PathfinderMob pm2) {
                                    ts.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal(
                                        pm2,
                                        net.minecraft.world.entity.player.Player.class,
                                        true
                                    ));
                                }
                            }
                        } catch (Exception ignored) {}
                        if (mob instanceof PathfinderMob pm2) {
                            mob.getGoalSelector().addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(pm2, 1.0, false));
                        }
                    }

                    // Home is the current block position, with a radius of at least 8; a
                    // fractional anchorRadius is truncated, so 12.7 gives 12. Because this runs on
                    // every load, home follows wherever the mob is when it loads.
                    net.minecraft.core.BlockPos homePos = net.minecraft.core.BlockPos.containing(living.getX(), living.getY(), living.getZ());
                    int radius = (int) Math.max(8, actor.anchorRadius());
                    mob.setHomeTo(homePos, radius);
                }
            }
        }
    }

    /**
     * Puts exactly one of the item in the slot. A null, blank, unparseable or unregistered id
     * empties the slot, and only mobs receive the drop chance.
     */
    private static void applySlotItem(LivingEntity entity, EquipmentSlot slot, String itemId, float dropChance) {
        if (itemId == null || itemId.isBlank()) {
            entity.setItemSlot(slot, ItemStack.EMPTY);
            return;
        }
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            entity.setItemSlot(slot, ItemStack.EMPTY);
            return;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item != null) {
            ItemStack stack = new ItemStack(item, 1);
            entity.setItemSlot(slot, stack);
            if (entity instanceof Mob mob) {
                mob.setDropChance(slot, dropChance);
            }
        } else {
            entity.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /**
     * A selector starting with "#" tests membership in an entity-type tag, such as
     * "#minecraft:raiders"; otherwise the type's registry id must equal the selector exactly. An
     * id that cannot be parsed matches nothing.
     */
    private static boolean matches(String selector, Entity candidate) {
        boolean tag = selector.startsWith("#");
        Identifier id = Identifier.tryParse(tag ? selector.substring(1) : selector);
        if (id == null) return false;
        if (tag) {
            net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> key = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id);
            return candidate.getType().builtInRegistryHolder().is(key);
        }
        return BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).equals(id);
    }

    /**
     * Tag selectors pass as soon as their id parses, without checking that the tag exists; plain
     * ids must name a registered entity type.
     */
    public static boolean selectorAvailable(ActorDefinition actor) {
        String selector = actor.entitySelector();
        Identifier id = Identifier.tryParse(selector.startsWith("#") ? selector.substring(1) : selector);
        if (id == null) return false;
        if (selector.startsWith("#")) return true;
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * With no required profession, any candidate qualifies. Otherwise only Villager instances
     * qualify, so zombie villagers are rejected here even though customization supports them. The
     * villager must already have the exact profession string or be unemployed, since
     * applyActorCustomization assigns the profession afterwards.
     */
    private static boolean matchesProfession(ActorDefinition actor, Entity candidate) {
        if (actor.villagerProfession().isBlank() || "none".equalsIgnoreCase(actor.villagerProfession())) {
            return true;
        }
        if (candidate instanceof net.minecraft.world.entity.npc.villager.Villager v) {
            String currentProf = v.getVillagerData().profession().unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("none");
            return currentProf.equals(actor.villagerProfession()) || 
                   currentProf.equals("minecraft:none") ||
                   currentProf.equals("none");
        }
        return false;
    }

    /**
     * Dialogues are tried in list order and the first match wins. Required states other than
     * "any", "alive", "downed" and "dead" are not filtered. A dialogue with a blank requiresQuest
     * matches on state alone. A quest with no progress entry skips that dialogue. An empty string
     * means nothing matched.
     */
    public static String chooseDialogue(ServerPlayer player, Campaign campaign, ActorDefinition actor, String actorState) {
        for (ActorDialogue dialogue : actor.dialogues()) {
            if (!dialogue.requiresActorState().equals("any") && (
                "alive".equals(dialogue.requiresActorState()) && !"active".equals(actorState) ||
                "downed".equals(dialogue.requiresActorState()) && !"downed".equals(actorState) ||
                "dead".equals(dialogue.requiresActorState()) && !"dead".equals(actorState)
            )) {
                continue;
            }
            if (dialogue.requiresQuest().isBlank()) {
                return dialogue.text();
            }
            dev.albera.progress.QuestProgress progress = AlberaMod.getProgressManager().getOrInitProgress(player, campaign.id()).getQuest(dialogue.requiresQuest());
            if (progress == null) {
                continue;
            }
            // The enum name is lower-cased before comparison, so QuestState.COMPLETED must be
            // written "completed" in the definition.
            String state = progress.state().name().toLowerCase(java.util.Locale.ROOT);
            if (!"any".equals(dialogue.questState()) && !dialogue.questState().equals(state)) {
                continue;
            }
            return dialogue.text();
        }
        return "";
    }

    /**
     * This is the location summary returned for one actor. bound tells whether the anchor holds an
     * entity UUID, and hint is display text.
     */
    public record ActorLocationInfo(String actorId, String displayName, String state, String dimension,
                                    double x, double y, double z, boolean bound, String hint) {}

    /**
     * The display name falls back to the raw actorId when the campaign or definition is missing.
     */
    public static ActorLocationInfo getActorLocation(String campaignId, String actorId) {
        dev.albera.definition.Campaign campaign = AlberaMod.getLoadedCampaigns().get(campaignId);
        dev.albera.definition.ActorDefinition def = campaign != null ? campaign.findActor(actorId) : null;
        String displayName = def != null ? def.displayName() : actorId;

        ActorWorldState worldState = AlberaMod.getActorWorldState();
        ActorAnchor anchor = worldState != null ? worldState.get(campaignId, actorId) : null;

        // Any anchor with an entity UUID counts as bound, including dead ones, which report their
        // last recorded position. Coordinates in the hint are truncated toward zero, so -3.7 shows
        // as -3.
        if (anchor != null && anchor.entityUuid() != null) {
            return new ActorLocationInfo(actorId, displayName, anchor.state(), anchor.dimension(),
                    anchor.x(), anchor.y(), anchor.z(), true,
                    String.format("(%d, %d, %d) en %s", (int) anchor.x(), (int) anchor.y(), (int) anchor.z(), anchor.dimension()));
        }

        // Unbound actors report the "unbound" state, the overworld and zero coordinates, so x, y
        // and z carry no meaning there. The hint describes where the actor would be cast.
        String hint = "Buscando en mundo";
        if (def != null) {
            hint = switch (def.anchorType()) {
                case "village" -> "Aldea #" + def.settlementDiscoveryIndex();
                case "structure" -> "Estructura: " + def.anchorTarget();
                case "biome" -> "Bioma: " + def.anchorTarget();
                case "coordinates" -> String.format("Coordenadas (%d, %d, %d)", (int) def.anchorX(), (int) def.anchorY(), (int) def.anchorZ());
                case "dimension" -> "Dimensión: " + def.anchorTarget();
                default -> "Aparición libre";
            };
        }
        return new ActorLocationInfo(actorId, displayName, "unbound", "minecraft:overworld", 0, 0, 0, false, hint);
    }
}
