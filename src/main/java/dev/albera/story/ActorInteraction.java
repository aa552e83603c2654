/*
 * Pairs a campaign id with an actor id, with no validation.
 */
package dev.albera.story;

public record ActorInteraction(String campaignId, String actorId) {}
