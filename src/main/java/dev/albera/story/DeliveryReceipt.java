/*
 * Records which player spent a story-item token, and for which quest task.
 */
package dev.albera.story;

import java.util.UUID;

public record DeliveryReceipt(String token, UUID playerUuid, String campaignId, String questId, String taskId) {}
