/*
 * Creates one-off story items and redeems them when a player delivers one to an actor. grant asks
 * ActorWorldState for an issue token and stamps the story id and token into the stack's custom
 * data. tryDeliver then looks for a stack whose token and story id the state still accepts, and
 * matches it to an open deliver_item task for that actor. In both paths the world state is saved
 * before the player's inventory or quest progress changes, and a failed save undoes the state
 * change.
 */
package dev.albera.story;

import dev.albera.AlberaMod;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Campaign;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class StoryItemService {
	private StoryItemService() {}

	public static boolean grant(ServerPlayer player, RewardDefinition reward) {
		ActorWorldState state = AlberaMod.getActorWorldState();
		// Only single-item rewards whose config names a story_id are handled; anything else
		// returns false so no token is issued.
		if (state == null || reward.amount() != 1 || reward.config() == null || !reward.config().has("story_id")) {
			return false;
		}
		String storyId = reward.config().get("story_id").getAsString();
		Identifier storyIdentifier = Identifier.tryParse(storyId);
		Identifier itemIdentifier = Identifier.tryParse(reward.target());
		if (storyIdentifier == null || itemIdentifier == null || !BuiltInRegistries.ITEM.containsKey(itemIdentifier)) {
			return false;
		}
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(itemIdentifier));
		if (reward.config().has("display_name")) {
			String name = reward.config().get("display_name").getAsString();
			// Blank names and names over 64 characters are ignored, and the item keeps its default
			// name.
			if (!name.isBlank() && name.length() <= 64) {
				stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
			}
		}
		String token = state.issueStoryItem(storyId);
		CompoundTag tag = new CompoundTag();
		tag.putString("albera_story_id", storyId);
		tag.putString("albera_issue_token", token);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// The token must be persisted before the item exists in the world; on save failure it is
		// revoked so no unsaved token stays live.
		if (!AlberaMod.getInstance().saveActorWorldState()) {
			state.revokeStoryItem(token);
			return false;
		}
		// If the inventory cannot take the stack, it is dropped at the player instead of being
		// lost.
		if (!player.getInventory().add(stack)) player.drop(stack, false);
		return true;
	}

	public static boolean tryDeliver(ServerPlayer player, Campaign campaign, ActorDefinition actor, InteractionHand hand) {
		ActorWorldState state = AlberaMod.getActorWorldState();
		if (state == null) return false;
		ItemStack held = player.getItemInHand(hand);
		// The held stack is tried first; the loop then skips that same stack instance so it is not
		// checked twice.
		if (tryDeliverStack(player, campaign, actor, held, state)) return true;
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (!stack.isEmpty() && stack != held && tryDeliverStack(player, campaign, actor, stack, state)) return true;
		}
		return false;
	}

	private static boolean tryDeliverStack(
			ServerPlayer player, Campaign campaign, ActorDefinition actor, ItemStack stack, ActorWorldState state) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (stack.isEmpty() || data == null) return false;
		CompoundTag tag = data.copyTag();
		String storyId = tag.getStringOr("albera_story_id", "");
		String token = tag.getStringOr("albera_issue_token", "");
		if (!state.isValidStoryItem(token, storyId)) return false;
		for (Quest quest : campaign.getAllQuests().values()) {
			QuestProgress progress = AlberaMod.getProgressManager()
					.getOrInitProgress(player, campaign.id())
					.getQuest(quest.id());
			// Locked and finished quests are skipped, so only quests in progress can take the
			// delivery.
			if (progress.state() == QuestState.LOCKED || progress.state().isFinished()) continue;
			for (TaskDefinition task : quest.tasks()) {
				if (!"albera:deliver_item".equals(task.type()) || !actor.id().equals(task.target()) || task.amount() != 1
						|| task.config() == null || !task.config().has("story_id")
						|| !storyId.equals(task.config().get("story_id").getAsString()))
					continue;
				if (progress.getTask(task.id()).complete()) continue;
				DeliveryReceipt receipt = new DeliveryReceipt(
						token,
						player.getUUID(),
						campaign.id(),
						quest.id(),
						task.id());
				// A rejected receipt ends the search without trying any other matching task.
				if (!state.recordDelivery(token, storyId, receipt)) return false;
				if (!AlberaMod.getInstance().saveActorWorldState()) {
					state.rollbackDelivery(token);
					return false;
				}
				// The item is consumed only after the receipt is saved, so a failed save leaves
				// both the item and the task unchanged.
				stack.shrink(1);
				AlberaMod.getProgressManager()
						.completeActorDeliveryTask(player, campaign.id(), quest.id(), task.id());
				return true;
			}
		}
		return false;
	}
}
