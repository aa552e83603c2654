/*
 * Draws one card per pinned quest, stacked in the configured corner of the screen, but only when
 * no screen is open, the HUD is enabled in the client config and some quest is pinned. Each frame
 * it looks up every pin's campaign, quest and progress in the shared client quest state. Pins
 * whose campaign or quest can't be found are skipped, and quests already completed or claimed are
 * unpinned. For each remaining quest it builds one line per task, naming the target by task type,
 * and measures the lines to size the card. It then lays out the cards and draws them; all cards
 * share one width, taken from the widest text.
 */
package dev.albera.client.hud;

import dev.albera.client.ClientQuestState;
import dev.albera.client.config.AlberaClientConfig;
import dev.albera.client.gui.QuestModalDialog;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Campaign;
import dev.albera.definition.Quest;
import dev.albera.definition.TaskDefinition;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;
import dev.albera.progress.TaskProgress;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class QuestHudOverlay implements HudElement {

  /**
   * taskLines and taskColors are parallel lists with one entry per task, in task order; cardHeight
   * drives the vertical layout.
   */
  private record HudCard(String title, List<String> taskLines, List<Integer> taskColors, boolean hasClaimable, int cardHeight, int cardTextWidth) {}

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    Minecraft client = Minecraft.getInstance();
    // Nothing is drawn while any screen is open.
    if (client.gui.screen() != null) {
      return;
    }
    AlberaClientConfig config = AlberaClientConfig.get();
    if (!config.hudEnabled) {
      return;
    }
    List<ClientQuestState.PinnedQuestRef> pinnedRefs = ClientQuestState.getInstance().getPinnedQuests();
    if (pinnedRefs.isEmpty()) {
      return;
    }

    Font font = client.font;
    Component rewardReadyComp = Component.translatable("albera.hud.reward_ready");
    int rewardReadyWidth = font.width(rewardReadyComp);

    List<HudCard> cards = new ArrayList<>();
    // Starting at 140 sets a floor on the shared card width.
    int maxTextWidth = 140;

    for (ClientQuestState.PinnedQuestRef ref : pinnedRefs) {
      Campaign camp = ClientQuestState.getInstance().getCampaigns().get(ref.campaignId());
      if (camp == null) {
        continue;
      }
      Quest quest = camp.findQuest(ref.questId());
      if (quest == null) {
        continue;
      }
      QuestProgress progress = ClientQuestState.getInstance().getQuestProgress(ref.campaignId(), quest.id());
      if (progress.state() == QuestState.COMPLETED || progress.state() == QuestState.CLAIMED) {
        // Drawing unpins finished quests as a side effect, so they drop out of the HUD on the
        // first frame they are seen.
        ClientQuestState.getInstance().removePinnedQuest(ref.campaignId(), quest.id());
        continue;
      }

      String title = quest.title() != null ? quest.title() : quest.id();
      int cardWidth = font.width(title);
      List<String> taskLines = new ArrayList<>();
      List<Integer> taskColors = new ArrayList<>();

      for (TaskDefinition task : quest.tasks()) {
        TaskProgress tp = progress.getTask(task.id());
        // A task with no progress entry counts as incomplete with value 0.
        boolean complete = tp != null && tp.complete();
        int currentVal = tp != null ? tp.value() : 0;

        // Removing the "albera:" prefix lets "albera:item" and "item" take the same branch.
        String tType = task.type().replace("albera:", "");
        String humanTarget;
        if (tType.equals("item")) {
          humanTarget = QuestModalDialog.resolveItemName(task.target());
        } else if (tType.equals("kill")) {
          humanTarget = QuestModalDialog.resolveEntityName(task.target());
        } else if (tType.equals("check")) {
          humanTarget = Component.translatable("albera.hud.check").getString();
        } else if (tType.equals("xp")) {
          humanTarget = Component.translatable("albera.hud.xp").getString();
        } else if (tType.equals("dimension")) {
          humanTarget = QuestModalDialog.resolveDimensionName(task.target());
        } else if (tType.equals("biome")) {
          humanTarget = QuestModalDialog.resolveBiomeName(task.target());
        } else if (tType.equals("advancement")) {
          humanTarget = QuestModalDialog.resolveAdvancementName(task.target());
        } else if (tType.equals("structure")) {
          humanTarget = Component.translatable("albera.hud.structure", task.target()).getString();
        } else if (tType.equals("location")) {
          // An explicit subtype decides the label. A blank subtype with target "village" in any
          // case also counts as a village. The coordinates branch is taken either by subtype or by
          // the presence of an "x" key.
          String subtype = task.config() != null && task.config().has("subtype") ? task.config().get("subtype").getAsString() : "";
          if ("village".equals(subtype) || (subtype.isBlank() && "village".equalsIgnoreCase(task.target()))) {
            humanTarget = Component.translatable("albera.hud.location.village").getString();
          } else if ("structure".equals(subtype)) {
            humanTarget = Component.translatable("albera.hud.location.structure", task.target()).getString();
          } else if ("biome".equals(subtype)) {
            humanTarget = Component.translatable("albera.hud.location.biome", QuestModalDialog.resolveBiomeName(task.target())).getString();
          } else if ("dimension".equals(subtype)) {
            humanTarget = Component.translatable("albera.hud.location.dimension", QuestModalDialog.resolveDimensionName(task.target())).getString();
          } else if ("coordinates".equals(subtype) || (task.config() != null && task.config().has("x"))) {
            // Values are read as doubles and cast to int, which truncates toward zero, so -12.7
            // becomes -12; missing keys default to 0, 64 and 0.
            int xCoord = task.config().has("x") ? (int) task.config().get("x").getAsDouble() : 0;
            int yCoord = task.config().has("y") ? (int) task.config().get("y").getAsDouble() : 64;
            int zCoord = task.config().has("z") ? (int) task.config().get("z").getAsDouble() : 0;
            humanTarget = Component.translatable("albera.hud.location.coords", xCoord, yCoord, zCoord).getString();
          } else {
            humanTarget = Component.translatable("albera.hud.location", task.target()).getString();
          }
        } else if (tType.equals("actor_state")) {
          ActorDefinition actor = camp.findActor(task.target());
          String actorName = actor == null ? task.target() : actor.displayName();
          // The required state defaults to "alive" when the config gives none.
          String reqState = task.config() != null && task.config().has("actor_state") ? task.config().get("actor_state").getAsString() : "alive";
          humanTarget = Component.translatable("albera.hud.actor_state", actorName, reqState).getString();
        } else if (tType.equals("talk_to_actor") || tType.equals("deliver_item") || tType.equals("actor_dead")) {
          ActorDefinition actor = camp.findActor(task.target());
          String actorName = actor == null ? task.target() : actor.displayName();
          // The translation key is built from the type, for example "albera.hud.deliver_item".
          humanTarget = Component.translatable("albera.hud." + tType, actorName).getString();
        } else {
          // Unknown types show the target, or the type name when the target is empty.
          humanTarget = task.target() != null && !task.target().isBlank() ? task.target() : tType;
        }

        String checkPrefix = complete ? "✓ " : "· ";
        // A complete task of amount 10 shows "✓ Stone 10/10" whatever its stored value; an
        // incomplete one with value 3 shows "· Stone 3/10".
        String line = checkPrefix + humanTarget + " " + (complete ? task.amount() : currentVal) + "/" + task.amount();
        taskLines.add(line);
        taskColors.add(complete ? 0xFF10B981 : 0xFFD8DFEA);
        cardWidth = Math.max(cardWidth, font.width(line));
      }

      boolean hasClaimable = progress.state() == QuestState.CLAIMABLE;
      if (hasClaimable) {
        cardWidth = Math.max(cardWidth, rewardReadyWidth);
      }
      // 24 pixels for the title area, 12 per task and 14 for the reward line; 3 tasks with a
      // reward give 24 + 36 + 14 = 74.
      int cardHeight = 24 + quest.tasks().size() * 12 + (hasClaimable ? 14 : 0);
      maxTextWidth = Math.max(maxTextWidth, cardWidth);
      cards.add(new HudCard(title, taskLines, taskColors, hasClaimable, cardHeight, cardWidth));
    }

    if (cards.isEmpty()) {
      return;
    }

    int screenWidth = client.getWindow().getGuiScaledWidth();
    int screenHeight = client.getWindow().getGuiScaledHeight();
    // Since maxTextWidth starts at 140, the width is at least 156; text measured at 300 gives 316,
    // which is capped at 260.
    int width = Math.max(140, Math.min(260, maxTextWidth + 16));
    int spacing = 5;

    int totalHeight = 0;
    // Adds 5 pixels between cards but not after the last one; cards of 50 and 74 give 129. The
    // bottom corners use it to end the stack hudOffsetY above the bottom edge.
    for (int i = 0; i < cards.size(); i++) {
      totalHeight += cards.get(i).cardHeight() + (i > 0 ? spacing : 0);
    }

    int hudX;
    int startY;
    // Offsets are measured inward from the chosen corner's edges; the right corners also subtract
    // the card width.
    switch (config.hudCorner) {
      case TOP_LEFT -> {
        hudX = config.hudOffsetX;
        startY = config.hudOffsetY;
      }
      case TOP_RIGHT -> {
        hudX = screenWidth - width - config.hudOffsetX;
        startY = config.hudOffsetY;
      }
      case BOTTOM_LEFT -> {
        hudX = config.hudOffsetX;
        startY = screenHeight - config.hudOffsetY - totalHeight;
      }
      case BOTTOM_RIGHT -> {
        hudX = screenWidth - width - config.hudOffsetX;
        startY = screenHeight - config.hudOffsetY - totalHeight;
      }
      // Any other value is placed like the top-left corner.
      default -> {
        hudX = config.hudOffsetX;
        startY = config.hudOffsetY;
      }
    }

    int curY = startY;
    for (HudCard card : cards) {
      int cardH = card.cardHeight();
      graphics.fill(hudX, curY, hudX + width, curY + cardH, 0x9912141A);
      graphics.outline(hudX, curY, width, cardH, 0xFF353C4C);

      graphics.text(font, Component.literal(card.title()), hudX + 6, curY + 5, 0xFFFFD700, true);

      // The title sits 5 pixels below the card top, and task lines start at 18.
      int lineY = curY + 18;
      for (int i = 0; i < card.taskLines().size(); i++) {
        graphics.text(font, Component.literal(card.taskLines().get(i)), hudX + 6, lineY, card.taskColors().get(i), true);
        lineY += 12;
      }

      if (card.hasClaimable()) {
        // The color changes every 350 ms: at 700 ms the quotient 2 is even and gives gold, at 1050
        // ms the quotient 3 gives amber; with pulsing off it stays amber.
        int pulse = config.hudRewardPulse && (System.currentTimeMillis() / 350L % 2 == 0) ? 0xFFFFD700 : 0xFFF59E0B;
        graphics.text(font, rewardReadyComp, hudX + 6, lineY + 2, pulse, true);
      }
      // Advances by the card height plus spacing, which matches the totalHeight used for the
      // bottom corners.
      curY += cardH + spacing;
    }
  }
}
