/*
 * Draws a modal panel over a parent screen that shows one quest: a header with close, pin and edit
 * controls, then a task-progress bar, dependencies, an optional actor tracker, task and reward
 * slot boxes, and a scrollable description. open() fixes the geometry. The host then calls
 * extractRenderState each frame, which redraws everything and rebuilds the list of clickable
 * regions. mouseClicked and mouseScrolled act on the regions and the scroll limit that the most
 * recent render computed, so a frame must be rendered before input is routed here. The static
 * helpers turn ids into display names and icon stacks, and the other quest screens can reuse them.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.client.network.ClientNetworking;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;
import dev.albera.progress.TaskProgress;
import dev.albera.story.ActorServerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class QuestModalDialog {

    /**
     * Top-left corner of the panel in screen pixels. open() centres it on the screen, and every
     * draw call and hit test is offset from it.
     */
    private int x, y;
    /**
     * These starting sizes are overwritten by open(), which caps the panel at 380 by 280 and
     * shrinks it to 30 pixels less than the screen when the screen is smaller.
     */
    private int width = 360;
    private int height = 260;

    private String campaignId;
    private Quest quest;
    /**
     * Kept only so the editor can be handed the screen to return to. close() nulls it, so any code
     * that needs it must read it before closing.
     */
    private net.minecraft.client.gui.screens.Screen parentScreen;

    /**
     * The dialog counts as shown only while this flag is set and a quest is held (see isOpen).
     */
    private boolean open = false;

    /**
     * Index of the first description line drawn. mouseScrolled changes it and clamps it to
     * maxLoreScroll.
     */
    private int loreScroll = 0;
    /**
     * Highest valid scroll index. The description pass of extractRenderState recomputes it, so
     * scrolling is bounded by the last frame's text length. open() resets it.
     */
    private int maxLoreScroll = 0;

    /**
     * Hit region paired with a click handler and a hover tooltip. Either one may be null: slots
     * that can't be clicked still carry a tooltip, and the tooltip loop skips null or empty lists.
     */
    public record ClickAction(int x, int y, int width, int height, Runnable action, List<Component> tooltip) {
        /**
         * Both edges are inclusive, so a region at x 10 with width 16 accepts mouse x from 10
         * through 26, one pixel wider than its nominal size.
         */
        public boolean contains(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }
    }
    /**
     * Cleared and refilled on every render in drawing order. mouseClicked and the tooltip pass
     * both take the first region that matches, so where regions overlap, the earlier one wins.
     */
    private final List<ClickAction> clickActions = new ArrayList<>();

    /**
     * Resets the scroll state for the new quest and centres the panel. For example, a 320 by 240
     * screen gives width min(380, 290) = 290 and height min(280, 210) = 210, so x = 15 and y = 15.
     */
    public void open(String campaignId, Quest quest, int screenWidth, int screenHeight, net.minecraft.client.gui.screens.Screen parentScreen) {
        this.campaignId = campaignId;
        this.quest = quest;
        this.parentScreen = parentScreen;
        this.open = true;
        this.loreScroll = 0;
        this.maxLoreScroll = 0;

        this.width = Math.min(380, screenWidth - 30);
        this.height = Math.min(280, screenHeight - 30);

        this.x = (screenWidth - width) / 2;
        this.y = (screenHeight - height) / 2;
    }

    /**
     * Same as the five-argument form with no parent, so the editor buttons will later hand a null
     * parent to the editor.
     */
    public void open(String campaignId, Quest quest, int screenWidth, int screenHeight) {
        open(campaignId, quest, screenWidth, screenHeight, null);
    }

    /**
     * Clears the quest and parent references, so isOpen() turns false at once and the next render
     * draws nothing. maxLoreScroll is left as it is, and the next open() resets it.
     */
    public void close() {
        this.open = false;
        this.quest = null;
        this.parentScreen = null;
        this.loreScroll = 0;
    }

    /**
     * Requires both the flag and a quest. A dialog that was flagged open but never given a quest
     * reports closed and ignores input.
     */
    public boolean isOpen() {
        return open && quest != null;
    }

    public Quest getQuest() {
        return quest;
    }

    /**
     * Consumes the wheel event only when the pointer is inside the panel. Each wheel unit moves
     * two lines, and a positive amount scrolls toward the top: with amount 1.0 and loreScroll 3,
     * the result is clamp(1, 0, max).
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!isOpen()) return false;
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            loreScroll = Mth.clamp(loreScroll - (int) (amount * 2), 0, Math.max(0, maxLoreScroll));
            return true;
        }
        return false;
    }

    /**
     * Draws the whole dialog in a fixed order: dim background, frame, header, progress bar,
     * dependencies, actor tracker, task box, reward box, then the description. Each section
     * advances curContentY or derives its position from the one above it, so moving a section
     * shifts everything after it. The click regions are rebuilt here, which is why input handling
     * depends on a prior render.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY, float delta) {
        if (!isOpen()) return;
        // Clearing first keeps regions from a previous quest or a previous layout from receiving
        // clicks.
        clickActions.clear();

        // Full-screen translucent black fill that dims the parent screen behind the modal.
        graphics.fill(0, 0, screenWidth, screenHeight, 0x9A000000);

        QuestProgress progress = ClientQuestState.getInstance().getQuestProgress(campaignId, quest.id());
        QuestState state = progress.state();

        // The frame colour encodes the quest state. The header reuses it for the state label when
        // the quest has no subtitle.
        int stateBorderColor = switch (state) {
            case LOCKED -> 0xFF4A4E5C;
            case AVAILABLE -> 0xFF3B82F6;
            case IN_PROGRESS -> 0xFFF59E0B;
            case COMPLETED -> 0xFF10B981;
            case CLAIMABLE -> {
                // Uses wall-clock time, so the CLAIMABLE border flips colour every 350 ms whatever
                // the frame rate. At 700 ms tick is 2, which gives gold, and at 1050 ms tick is 3,
                // which gives amber.
                long tick = System.currentTimeMillis() / 350;
                yield (tick % 2 == 0) ? 0xFFFFD700 : 0xFFF59E0B;
            }
            case CLAIMED -> 0xFF14B8A6;
            case FAILED -> 0xFFE11D48;
        };

        graphics.fill(x, y, x + width, y + height, 0xFA1A1D26);
        graphics.outline(x, y, width, height, stateBorderColor);

        int headerH = 34;
        graphics.fill(x, y, x + width, y + headerH, 0xFF232836);
        graphics.fill(x, y + headerH - 1, x + width, y + headerH, 0xFF3D4556);

        // Header controls are laid out right to left from curRight. Each control subtracts its own
        // width, and the space that is left over bounds the title width.
        int actionBtnY = y + 9;
        int curRight = x + width - 18;

        graphics.text(font, Component.literal("✕").withStyle(ChatFormatting.BOLD), curRight, actionBtnY, 0xFFFF5555, true);
        // The hit box starts 2 pixels up and left of the glyph so the small close mark is easier
        // to hit.
        clickActions.add(new ClickAction(curRight - 2, actionBtnY - 2, 16, 16, () -> {
            playSound(SoundEvents.UI_BUTTON_CLICK, 1.0f);
            close();
        }, List.of(Component.translatable("albera.editor.btn_cancel"))));
        curRight -= 20;

        // The pin state is read once per frame, and the lambda captures that value. A click
        // therefore toggles relative to what was drawn, clearing the pin when the quest is pinned
        // and pinning it otherwise.
        boolean isPinned = ClientQuestState.getInstance().isPinned(campaignId, quest.id());
        int pinColor = isPinned ? 0xFFFFD700 : 0xFF888899;
        graphics.text(font, Component.literal(isPinned ? "★" : "☆"), curRight, actionBtnY, pinColor, true);
        clickActions.add(new ClickAction(curRight - 2, actionBtnY - 2, 16, 16, () -> {
            playSound(SoundEvents.UI_BUTTON_CLICK, 1.2f);
            if (isPinned) {
                ClientQuestState.getInstance().setPinnedQuest(null, null);
            } else {
                ClientQuestState.getInstance().setPinnedQuest(campaignId, quest.id());
            }
        }, List.of(Component.translatable(isPinned ? "albera.hud.pinned" : "albera.hud.pinned"))));
        curRight -= 20;

        // The edit button is drawn, and its region registered, only when the client state permits
        // editing. When hidden, it leaves its 52 pixels to the title.
        if (ClientQuestState.getInstance().isEditorAllowed()) {
            int editW = 46;
            int editH = 14;
            int editX = curRight - editW;
            int editY = actionBtnY;
            graphics.fill(editX, editY, editX + editW, editY + editH, 0xFF2A3446);
            graphics.outline(editX, editY, editW, editH, 0xFF5B6E8C);
            graphics.centeredText(font, Component.translatable("albera.modal.btn_edit"), editX + editW / 2, editY + 3, 0xFF88CCFF);

            clickActions.add(new ClickAction(editX, editY, editW, editH, () -> {
                playSound(SoundEvents.UI_BUTTON_CLICK, 1.0f);
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    // The editor is opened against the campaign and chapter currently selected in
                    // the client state. If either is missing or the chapter id doesn't resolve,
                    // the click only plays the sound.
                    Campaign camp = ClientQuestState.getInstance().getSelectedCampaign();
                    String chId = ClientQuestState.getInstance().getSelectedChapterId();
                    if (camp != null && chId != null) {
                        Chapter ch = camp.getChapter(chId);
                        if (ch != null) {
                            // parentScreen and quest must be read before close(), which nulls them.
                            // The editor gets the parent so it can return to it.
                            net.minecraft.client.gui.screens.Screen p = parentScreen;
                            Quest q = quest;
                            close();
                            // The save callback stores the edited campaign back into the client
                            // state.
                            mc.gui.setScreen(new QuestEditorModal(p, camp, ch, q, updated -> ClientQuestState.getInstance().putCampaign(updated)));
                        }
                    }
                }
            }, List.of(Component.translatable("albera.modal.edit_quest"))));
            // Reserves the button width plus a 6-pixel gap. With width 380 this moves curRight
            // from x+322 to x+270.
            curRight -= editW + 6;
        }

        // The node shape frame is drawn first and the quest icon second, so the icon sits on top
        // of the shape.
        QuestScreen.renderNodeShape(graphics, x + 6, y + 5, 24, quest.shape(), state, true);
        ItemStack questStack = resolveItemStack(quest.icon());
        graphics.item(questStack, x + 10, y + 9);

        // Space between the icon column and the header buttons, with a floor of 60 pixels. With
        // width 380 and no edit button it is 322 - 36 = 286.
        int maxTitleW = Math.max(60, curRight - (x + 36));

        Component rawTitle = resolveText(quest.title()).copy().withStyle(ChatFormatting.BOLD);
        // plainSubstrByWidth returns the longest prefix that fits. If that prefix is shorter than
        // the full title, one more character is dropped to make room for the ellipsis.
        String fitTitle = font.plainSubstrByWidth(rawTitle.getString(), maxTitleW);
        if (fitTitle.length() < rawTitle.getString().length()) {
            fitTitle = fitTitle.substring(0, Math.max(1, fitTitle.length() - 1)) + "…";
        }
        graphics.text(font, Component.literal(fitTitle).withStyle(ChatFormatting.BOLD), x + 36, y + 7, 0xFFFFFFFF, true);

        // A non-blank subtitle takes the second header line. Otherwise that line shows the
        // translated state name in the state colour.
        String subText = quest.subtitle();
        if (subText != null && !subText.isBlank()) {
            String fitSub = font.plainSubstrByWidth(subText, maxTitleW);
            if (fitSub.length() < subText.length()) {
                fitSub = fitSub.substring(0, Math.max(1, fitSub.length() - 1)) + "…";
            }
            graphics.text(font, Component.literal(fitSub).withStyle(ChatFormatting.ITALIC), x + 36, y + 19, 0xFF9AA5B8, false);
        } else {
            graphics.text(font, Component.translatable("albera.state." + state.getId()), x + 36, y + 19, stateBorderColor, false);
        }

        // Chapter settings and actor lookups come from the campaign and chapter selected in the
        // client state, not from campaignId. If nothing is selected, curChapter is null, details
        // are never hidden, and actor names fall back to raw ids.
        Campaign curCamp = ClientQuestState.getInstance().getSelectedCampaign();
        String curChId = ClientQuestState.getInstance().getSelectedChapterId();
        Chapter curChapter = curCamp != null && curChId != null ? curCamp.getChapter(curChId) : null;

        // Locked quests may hide their tasks, rewards and description depending on the chapter setting
        boolean hideDetails = state == QuestState.LOCKED
                && curChapter != null
                && curChapter.appearance().hideDetailsUntilAvailable();

        // Tasks count as done only when they have progress marked complete. Tasks with no progress
        // entry count as not done.
        int totalTasks = quest.tasks().size();
        int completedTasks = 0;
        for (TaskDefinition t : quest.tasks()) {
            TaskProgress tp = progress.getTask(t.id());
            if (tp != null && tp.complete()) completedTasks++;
        }
        // Integer percentage, truncated. Two of three tasks gives (2/3)*100 = 66.67, which is
        // stored as 66. A quest with no tasks counts as 100% and gets a full green bar.
        int progressPct = totalTasks > 0 ? (int)(((double)completedTasks / totalTasks) * 100) : 100;

        int barX = x + 12;
        int barY = y + headerH + 5;
        int barW = width - 24;
        int barH = 7;

        graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF141720);
        graphics.outline(barX, barY, barW, barH, 0xFF353C4C);
        // With barW 356 and 66%, fillW is 234. The fill is inset one pixel on each side so the
        // outline stays visible, and the 100% case switches to green.
        int fillW = (int)(barW * (progressPct / 100.0));
        if (fillW > 0) {
            graphics.fill(barX + 1, barY + 1, barX + fillW - 1, barY + barH - 1, progressPct == 100 ? 0xFF10B981 : 0xFF3B82F6);
        }
        String progStr = completedTasks + "/" + totalTasks + " tareas (" + progressPct + "%)";
        // The counter text is right-aligned by measuring its width, and it sits one pixel above
        // the bar.
        graphics.text(font, Component.literal(progStr), barX + barW - font.width(progStr), barY - 1, 0xFF88A0B8, false);

        int curContentY = barY + barH + 5;

        // Lists at most three dependencies, then stops. Each one shows a check mark when its state
        // is finished and a lock otherwise. A dependency that isn't found in the selected campaign
        // is shown by its raw id.
        if (!quest.dependencies().isEmpty()) {
            StringBuilder sb = new StringBuilder("Requiere: ");
            int depIdx = 0;
            for (String depId : quest.dependencies()) {
                if (depIdx > 0) sb.append(", ");
                Quest depQ = curCamp != null ? curCamp.findQuest(depId) : null;
                String depTitle = depQ != null ? resolveText(depQ.title()).getString() : depId;
                QuestProgress dp = ClientQuestState.getInstance().getQuestProgress(campaignId, depId);
                sb.append(dp.state().isFinished() ? "✓ " : "🔒 ").append(depTitle);
                depIdx++;
                if (depIdx >= 3) break;
            }
            graphics.text(font, Component.literal(sb.toString()), x + 12, curContentY, 0xFF8A98A8, false);
            curContentY += 13;
        } else {
            // Without a dependency line only 3 pixels are added instead of 13, so the sections
            // below move up.
            curContentY += 3;
        }

        // Picks the actor to track: the target of the first task whose type involves an actor
        // wins. Only when no such task exists is the first reward with a claim_actor setting used.
        String relatedActorId = null;
        for (TaskDefinition t : quest.tasks()) {
            if (List.of("albera:talk_to_actor", "albera:deliver_item", "albera:actor_state", "albera:actor_dead").contains(t.type())) {
                relatedActorId = t.target();
                break;
            }
        }
        if (relatedActorId == null) {
            for (RewardDefinition r : quest.rewards()) {
                if (r.config() != null && r.config().has("claim_actor")) {
                    relatedActorId = r.config().get("claim_actor").getAsString();
                    break;
                }
            }
        }

        // The tracker row appears only when that actor id resolves in the selected campaign.
        // Otherwise no space is reserved and the boxes move up.
        if (relatedActorId != null && curCamp != null) {
            ActorDefinition actorDef = curCamp.findActor(relatedActorId);
            if (actorDef != null) {
                dev.albera.story.ActorServerService.ActorLocationInfo loc = dev.albera.story.ActorServerService.getActorLocation(campaignId, relatedActorId);
                int trackerX = x + 12;
                int trackerW = width - 24;
                int trackerH = 14;
                graphics.fill(trackerX, curContentY, trackerX + trackerW, curContentY + trackerH, 0xFF181C26);
                graphics.outline(trackerX, curContentY, trackerW, trackerH, 0xFF2A3446);

                String actorText = "👤 " + actorDef.displayName() + " | 📍 " + loc.hint();
                // Leaves 70 pixels for the copy button on the right. Text that doesn't fit is cut
                // without an ellipsis.
                String fitActorText = font.plainSubstrByWidth(actorText, trackerW - 70);
                graphics.text(font, Component.literal(fitActorText).withStyle(ChatFormatting.GOLD), trackerX + 4, curContentY + 3, 0xFFFCD34D, false);

                int copyBtnW = 56;
                int copyBtnX = trackerX + trackerW - copyBtnW - 2;
                int copyBtnY = curContentY + 1;
                graphics.fill(copyBtnX, copyBtnY, copyBtnX + copyBtnW, copyBtnY + 12, 0xFF2B3342);
                graphics.outline(copyBtnX, copyBtnY, copyBtnW, 12, 0xFF4B5563);
                graphics.centeredText(font, Component.literal("📍 Copiar"), copyBtnX + copyBtnW / 2, copyBtnY + 2, 0xFF93C5FD);

                // Built once at render time. A bound location yields a teleport command formatted
                // with Locale.ROOT so decimals always use a dot, for example "/tp @s 12.5 64.0
                // -3.0". Otherwise the hint text itself is copied.
                String copyPayload = loc.bound() ? String.format(java.util.Locale.ROOT, "/tp @s %.1f %.1f %.1f", loc.x(), loc.y(), loc.z()) : loc.hint();

                clickActions.add(new ClickAction(copyBtnX, copyBtnY, copyBtnW, 12, () -> {
                    playSound(SoundEvents.UI_BUTTON_CLICK, 1.2f);
                    Minecraft mc = Minecraft.getInstance();
                    if (mc != null) {
                        mc.keyboardHandler.setClipboard(copyPayload);
                    }
                }, List.of(Component.literal("Copiar ubicación / comando TP"))));
                // Moves the content below the 14-pixel row plus a 4-pixel gap.
                curContentY += trackerH + 4;
            }
        }

        int gap = 8;
        // Two equal boxes share the inner width minus the gap. With width 380 each box is (356 -
        // 8) / 2 = 174 pixels wide.
        int boxW = (width - 24 - gap) / 2;
        int boxH = 54;
        // Box titles sit 11 pixels above the box tops, and both boxes share the same vertical
        // position.
        int headersY = curContentY + 2;
        int boxY = headersY + 11;

        int taskBoxX = x + 12;
        graphics.text(font, Component.translatable("albera.tasks.title").withStyle(ChatFormatting.BOLD), taskBoxX, headersY, 0xFF4A90E2, true);
        graphics.fill(taskBoxX, boxY, taskBoxX + boxW, boxY + boxH, 0xFF14171E);
        graphics.outline(taskBoxX, boxY, boxW, boxH, 0xFF353C4B);

        // When details are hidden, no task slots and no click regions are created, so hidden tasks
        // give no tooltips and can't be clicked.
        if (!hideDetails) {
            int slotSpacing = 24;
            // Centres the row of 24-pixel slots, with at least 6 pixels of margin. With three
            // tasks in a 174-pixel box the start offset is (174 - 72) / 2 = 51. With ten tasks the
            // offset would be negative, so 6 is used.
            int taskStartX = taskBoxX + Math.max(6, (boxW - quest.tasks().size() * slotSpacing) / 2);
            int slotY = boxY + 6;

            for (int taskIndex = 0; taskIndex < quest.tasks().size(); taskIndex++) {
                TaskDefinition task = quest.tasks().get(taskIndex);
                TaskProgress tp = progress.getTask(task.id());
                boolean taskCompleted = tp != null && tp.complete();

                int sx = taskStartX + taskIndex * slotSpacing;
                // Slots past the box's right edge are dropped and the loop stops. With a 174-pixel
                // box and a 6-pixel start, indices 0 to 6 fit, since slot 6 ends at 170, and the
                // eighth slot is cut off.
                if (sx + 20 > taskBoxX + boxW) break;

                graphics.fill(sx, slotY, sx + 20, slotY + 20, 0xFF202530);
                graphics.outline(sx, slotY, 20, 20, taskCompleted ? 0xFF10B981 : 0xFF404A5E);

                ItemStack taskStack = resolveTaskItemStack(task);
                graphics.item(taskStack, sx + 2, slotY + 2);

                // The count overlay is drawn only for amounts above one, using the task amount
                // rather than the icon stack's own size.
                if (task.amount() > 1) {
                    graphics.itemDecorations(font, taskStack, sx + 2, slotY + 2, String.valueOf(task.amount()));
                }

                if (taskCompleted) {
                    // Green badge in the slot's top-right corner, overlapping the slot edge by a
                    // couple of pixels.
                    graphics.fill(sx + 12, slotY - 2, sx + 21, slotY + 7, 0xFF10B981);
                    graphics.centeredText(font, Component.literal("✓"), sx + 16, slotY - 1, 0xFFFFFFFF);
                }

                List<Component> tip = new ArrayList<>();
                // Only the "albera:" prefix is stripped. Types in any other namespace keep their
                // prefix and fall through to the generic header.
                String tType = task.type().replace("albera:", "");
                Component taskHeaderComp;
                Component taskDetailComp = null;

                if (tType.equals("item")) {
                    taskHeaderComp = Component.translatable("albera.task.item.desc", task.amount(), resolveItemName(task.target()));
                } else if (tType.equals("kill")) {
                    taskHeaderComp = Component.translatable("albera.task.kill.desc", task.amount(), resolveEntityName(task.target()));
                } else if (tType.equals("check")) {
                    taskHeaderComp = Component.translatable("albera.task.check.title");
                    taskDetailComp = Component.translatable("albera.task.check.desc");
                } else if (tType.equals("xp")) {
                    taskHeaderComp = Component.translatable("albera.task.xp.desc", task.amount());
                } else if (tType.equals("dimension")) {
                    taskHeaderComp = Component.translatable("albera.task.dimension.desc", resolveDimensionName(task.target()));
                } else if (tType.equals("biome")) {
                    taskHeaderComp = Component.translatable("albera.task.biome.desc", resolveBiomeName(task.target()));
                } else if (tType.equals("structure")) {
                    taskHeaderComp = Component.translatable("albera.task.structure.desc", task.target());
                } else if (tType.equals("location")) {
                    // When config is absent or has no subtype, the subtype is an empty string,
                    // which routes to the village check or the later branches.
                    String subtype = task.config() != null && task.config().has("subtype") ? task.config().get("subtype").getAsString() : "";
                    if ("village".equals(subtype) || (subtype.isBlank() && "village".equalsIgnoreCase(task.target()))) {
                        taskHeaderComp = Component.translatable("albera.task.location.village");
                    } else if ("structure".equals(subtype)) {
                        taskHeaderComp = Component.translatable("albera.task.location.structure", task.target());
                    } else if ("biome".equals(subtype)) {
                        taskHeaderComp = Component.translatable("albera.task.location.biome", resolveBiomeName(task.target()));
                    } else if ("dimension".equals(subtype)) {
                        taskHeaderComp = Component.translatable("albera.task.location.dimension", resolveDimensionName(task.target()));
                    } else if ("coordinates".equals(subtype) || (task.config() != null && task.config().has("x"))) {
                        int xCoord = task.config().has("x") ? (int) task.config().get("x").getAsDouble() : 0;
                        int yCoord = task.config().has("y") ? (int) task.config().get("y").getAsDouble() : 64;
                        int zCoord = task.config().has("z") ? (int) task.config().get("z").getAsDouble() : 0;
                        int rCoord = task.config().has("radius") ? (int) task.config().get("radius").getAsDouble() : 16;
                        taskHeaderComp = Component.translatable("albera.task.location.coords", xCoord, yCoord, zCoord, rCoord);
                    } else {
                        taskHeaderComp = Component.translatable("albera.task.location.desc", task.target());
                    }
                } else if (tType.equals("advancement")) {
                    taskHeaderComp = Component.translatable("albera.task.advancement.desc", resolveAdvancementName(task.target()));
                } else if (tType.equals("actor_state")) {
                    ActorDefinition actor = curCamp == null ? null : curCamp.findActor(task.target());
                    String actorName = actor == null ? task.target() : actor.displayName();
                    // When the config names no required state, the tooltip shows "alive".
                    String reqState = task.config() != null && task.config().has("actor_state") ? task.config().get("actor_state").getAsString() : "alive";
                    taskHeaderComp = Component.translatable("albera.task.actor_state.desc", actorName, reqState);
                } else if (tType.equals("talk_to_actor") || tType.equals("deliver_item") || tType.equals("actor_dead")) {
                    ActorDefinition actor = curCamp == null ? null : curCamp.findActor(task.target());
                    String actorName = actor == null ? task.target() : actor.displayName();
                    // The translation key is built from the stripped type, so each of these three
                    // types needs its own key.
                    taskHeaderComp = Component.translatable("albera.task." + tType + ".desc", actorName);
                    if (tType.equals("deliver_item") && task.config() != null && task.config().has("story_id")) {
                        taskDetailComp = Component.literal(task.config().get("story_id").getAsString());
                    }
                } else {
                    taskHeaderComp = Component.translatable("albera.task.generic", tType);
                    if (task.target() != null && !task.target().isBlank()) {
                        taskDetailComp = Component.literal(task.target());
                    }
                }

                tip.add(taskHeaderComp.copy().withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                if (taskDetailComp != null) {
                    tip.add(taskDetailComp.copy().withStyle(ChatFormatting.GRAY));
                }

                // A task with no progress entry shows 0 out of its amount.
                int currentVal = tp != null ? tp.value() : 0;
                tip.add(Component.translatable("albera.modal.progress_counter", currentVal, task.amount()).withStyle(taskCompleted ? ChatFormatting.GREEN : ChatFormatting.AQUA));

                // Check tasks that aren't done get a call-to-action line, or a locked notice while
                // the quest itself is locked.
                if (task.type().equals("albera:check") && !taskCompleted) {
                    if (state == QuestState.LOCKED) {
                        tip.add(Component.translatable("albera.state.locked").withStyle(ChatFormatting.RED));
                    } else {
                        tip.add(Component.translatable("albera.button.check").withStyle(ChatFormatting.GOLD));
                    }
                }

                Runnable onClick = null;
                // Clicking a manual check task sends the check request to the server only when the
                // task isn't done and the quest isn't locked. In every other case editors get the
                // editor instead, and everyone else gets a tooltip-only slot.
                if (task.type().equals("albera:check") && !taskCompleted && state != QuestState.LOCKED) {
                    onClick = () -> {
                        playSound(SoundEvents.UI_BUTTON_CLICK, 1.0f);
                        dev.albera.client.network.ClientNetworking.sendManualCheck(campaignId, quest.id(), task.id());
                    };
                } else if (ClientQuestState.getInstance().isEditorAllowed()) {
                    // The loop index is copied into a final local so the lambda can open the
                    // editor on this task's tab and row.
                    final int taskIdx = taskIndex;
                    tip.add(Component.literal("§b[Clic para editar tarea]").withStyle(ChatFormatting.ITALIC));
                    onClick = () -> {
                        playSound(SoundEvents.UI_BUTTON_CLICK, 1.0f);
                        Minecraft mc = Minecraft.getInstance();
                        // The campaign and chapter captured here are the ones selected when the
                        // frame was drawn. The parent is read before close() nulls it.
                        if (mc != null && curCamp != null && curChapter != null) {
                            net.minecraft.client.gui.screens.Screen p = parentScreen;
                            close();
                            mc.gui.setScreen(new QuestEditorModal(p, curCamp, curChapter, quest, QuestEditorModal.TAB_TASKS, taskIdx, updated -> ClientQuestState.getInstance().putCampaign(updated)));
                        }
                    };
                }

                clickActions.add(new ClickAction(sx, slotY, 20, 20, onClick, tip));
            }

            // With exactly one task, a short text label is drawn under the slot. With several
            // tasks, a done-count line is drawn instead. With none, nothing is drawn.
            if (quest.tasks().size() == 1) {
                TaskDefinition singleTask = quest.tasks().getFirst();
                String tType = singleTask.type().replace("albera:", "");
                // Unlike the tooltip, the location case has no coordinate branch, so coordinate
                // tasks are labelled "Ir a:" followed by the raw target. Types that aren't listed
                // show the raw target.
                String sLabel = switch (tType) {
                    case "item" -> (singleTask.amount() > 1 ? singleTask.amount() + "x " : "") + resolveItemName(singleTask.target());
                    case "kill" -> (singleTask.amount() > 1 ? singleTask.amount() + "x " : "") + resolveEntityName(singleTask.target());
                    case "talk_to_actor" -> {
                        ActorDefinition a = curCamp == null ? null : curCamp.findActor(singleTask.target());
                        yield "Hablar con " + (a != null ? a.displayName() : singleTask.target());
                    }
                    case "deliver_item" -> "Entregar objeto";
                    case "check" -> "Completar casilla";
                    case "xp" -> singleTask.amount() + " XP";
                    case "location" -> {
                        String subtype = singleTask.config() != null && singleTask.config().has("subtype") ? singleTask.config().get("subtype").getAsString() : "";
                        if ("village".equals(subtype) || (subtype.isBlank() && "village".equalsIgnoreCase(singleTask.target()))) {
                            yield Component.translatable("albera.task.location.village").getString();
                        }
                        if ("structure".equals(subtype)) yield Component.translatable("albera.task.location.structure", singleTask.target()).getString();
                        if ("biome".equals(subtype)) yield Component.translatable("albera.task.location.biome", resolveBiomeName(singleTask.target())).getString();
                        if ("dimension".equals(subtype)) yield Component.translatable("albera.task.location.dimension", resolveDimensionName(singleTask.target())).getString();
                        yield "Ir a: " + singleTask.target();
                    }
                    default -> singleTask.target();
                };
                // Labels wider than the box less 12 pixels are cut to the box width less 20
                // pixels, which leaves room for the ellipsis.
                if (font.width(sLabel) > boxW - 12) {
                    sLabel = font.plainSubstrByWidth(sLabel, boxW - 20) + "…";
                }
                graphics.centeredText(font, Component.literal(sLabel), taskBoxX + boxW / 2, boxY + 34, 0xFFCAD4DF);
            } else if (quest.tasks().size() > 1) {
                String sLabel = completedTasks + "/" + totalTasks + " tareas hechas";
                graphics.centeredText(font, Component.literal(sLabel), taskBoxX + boxW / 2, boxY + 34, 0xFF88A0B8);
            }
        } else {
            graphics.centeredText(font, Component.translatable("albera.modal.hidden_tasks").withStyle(ChatFormatting.GRAY), taskBoxX + boxW / 2, boxY + 24, 0xFF88A0B8);
        }

        // The reward box sits to the right of the task box and mirrors its layout and
        // hidden-details behaviour.
        int rewardBoxX = taskBoxX + boxW + gap;
        graphics.text(font, Component.translatable("albera.rewards.title").withStyle(ChatFormatting.BOLD), rewardBoxX, headersY, 0xFFF5A623, true);
        graphics.fill(rewardBoxX, boxY, rewardBoxX + boxW, boxY + boxH, 0xFF14171E);
        graphics.outline(rewardBoxX, boxY, boxW, boxH, 0xFF353C4B);

        if (!hideDetails) {
            int slotSpacing = 24;
            int slotY = boxY + 6;
            // Same centring and 7-slot overflow rule as the task box, so with a 174-pixel box,
            // rewards past the seventh aren't shown.
            int rewardStartX = rewardBoxX + Math.max(6, (boxW - quest.rewards().size() * slotSpacing) / 2);

            for (int rewardIndex = 0; rewardIndex < quest.rewards().size(); rewardIndex++) {
                RewardDefinition reward = quest.rewards().get(rewardIndex);
                boolean claimed = progress.isRewardClaimed(reward.id());
                // A CLAIMABLE quest marks every reward claimable. Otherwise a completed (not
                // failed) quest's unclaimed manual rewards are claimable. For the border and badge,
                // claimed takes precedence over claimable.
                boolean claimable = (state == QuestState.CLAIMABLE) || (state.isFinished() && !state.isFailed() && !claimed && !reward.isAutomatic());

                int rx = rewardStartX + rewardIndex * slotSpacing;
                if (rx + 20 > rewardBoxX + boxW) break;

                graphics.fill(rx, slotY, rx + 20, slotY + 20, 0xFF202530);
                // Claimed rewards get a teal border, claimable ones gold, and all others grey.
                int border = claimed ? 0xFF14B8A6 : claimable ? 0xFFFFD700 : 0xFF404A5E;
                graphics.outline(rx, slotY, 20, 20, border);

                ItemStack rewardStack = resolveRewardItemStack(reward);
                graphics.item(rewardStack, rx + 2, slotY + 2);

                if (reward.amount() > 1) {
                    graphics.itemDecorations(font, rewardStack, rx + 2, slotY + 2, String.valueOf(reward.amount()));
                }

                if (claimed) {
                    graphics.fill(rx + 12, slotY - 2, rx + 21, slotY + 7, 0xFF10B981);
                    graphics.centeredText(font, Component.literal("✓"), rx + 16, slotY - 1, 0xFFFFFFFF);
                } else if (claimable) {
                    // The claimable badge alternates red and gold every 300 ms of wall-clock time,
                    // a different period from the 350 ms border blink.
                    long pt = System.currentTimeMillis() / 300;
                    int pulseColor = pt % 2 == 0 ? 0xFFFF3333 : 0xFFFFD700;
                    graphics.fill(rx + 12, slotY - 2, rx + 21, slotY + 7, pulseColor);
                    graphics.centeredText(font, Component.literal("!"), rx + 16, slotY - 1, 0xFFFFFFFF);
                }

                List<Component> tip = new ArrayList<>();
                String rType = reward.type().replace("albera:", "");
                Component rewHeaderComp;

                if (rType.equals("item")) {
                    rewHeaderComp = Component.translatable("albera.reward.item.desc", reward.amount(), resolveItemName(reward.target()));
                } else if (rType.equals("xp")) {
                    rewHeaderComp = Component.translatable("albera.reward.xp.desc", reward.amount());
                } else if (rType.equals("command")) {
                    rewHeaderComp = Component.translatable("albera.reward.command.desc");
                } else {
                    rewHeaderComp = Component.translatable("albera.reward.generic", rType);
                }

                tip.add(rewHeaderComp.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                // The second tooltip line says whether the reward is granted automatically or has
                // to be claimed by hand.
                tip.add(Component.translatable("albera.reward.claim_label", 
                    Component.translatable(reward.isAutomatic() ? "albera.editor.claim_auto_short" : "albera.editor.claim_manual_short")
                ).withStyle(ChatFormatting.GRAY));

                // A reward handed over by an actor names that actor. A blank id adds no line, and
                // an id that isn't found in the selected campaign is shown raw.
                if (reward.config() != null && reward.config().has("claim_actor")) {
                    String claimActorId = reward.config().get("claim_actor").getAsString();
                    if (!claimActorId.isBlank()) {
                        ActorDefinition act = curCamp == null ? null : curCamp.findActor(claimActorId);
                        String actName = act == null ? claimActorId : act.displayName();
                        tip.add(Component.literal("§eEntregado por: §f" + actName));
                    }
                }

                if (claimed) {
                    tip.add(Component.translatable("albera.button.claimed").withStyle(ChatFormatting.DARK_GREEN));
                } else if (claimable) {
                    tip.add(Component.translatable("albera.button.claim").withStyle(ChatFormatting.YELLOW));
                } else {
                    tip.add(Component.translatable("albera.state.locked").withStyle(ChatFormatting.RED));
                }

                Runnable onClick = null;
                // Claiming sends a request to the server and plays the level-up sound. The slot
                // only turns claimed once the progress data on the client says the reward is
                // claimed.
                if (claimable) {
                    onClick = () -> {
                        playSound(SoundEvents.PLAYER_LEVELUP, 1.0f);
                        dev.albera.client.network.ClientNetworking.sendClaimReward(campaignId, quest.id(), reward.id());
                    };
                } else if (ClientQuestState.getInstance().isEditorAllowed()) {
                    final int rewardIdx = rewardIndex;
                    tip.add(Component.literal("§b[Clic para editar recompensa]").withStyle(ChatFormatting.ITALIC));
                    onClick = () -> {
                        playSound(SoundEvents.UI_BUTTON_CLICK, 1.0f);
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null && curCamp != null && curChapter != null) {
                            net.minecraft.client.gui.screens.Screen p = parentScreen;
                            close();
                            mc.gui.setScreen(new QuestEditorModal(p, curCamp, curChapter, quest, QuestEditorModal.TAB_REWARDS, rewardIdx, updated -> ClientQuestState.getInstance().putCampaign(updated)));
                        }
                    };
                }

                clickActions.add(new ClickAction(rx, slotY, 20, 20, onClick, tip));
            }

            // The single-reward label appears only while the quest isn't finished, so finished
            // quests show only the slot and its badge.
            if (quest.rewards().size() == 1 && !state.isFinished()) {
                RewardDefinition singleReward = quest.rewards().getFirst();
                String rType = singleReward.type().replace("albera:", "");
                String rLabel = switch (rType) {
                    case "item" -> (singleReward.amount() > 1 ? singleReward.amount() + "x " : "") + resolveItemName(singleReward.target());
                    case "xp" -> singleReward.amount() + " XP";
                    case "command" -> "Comando";
                    case "story_item" -> resolveItemName(singleReward.target());
                    default -> singleReward.target();
                };
                if (font.width(rLabel) > boxW - 12) {
                    rLabel = font.plainSubstrByWidth(rLabel, boxW - 20) + "…";
                }
                graphics.centeredText(font, Component.literal(rLabel), rewardBoxX + boxW / 2, boxY + 34, 0xFFFCD34D);
            }
        } else {
            graphics.centeredText(font, Component.translatable("albera.modal.hidden_rewards").withStyle(ChatFormatting.GRAY), rewardBoxX + boxW / 2, boxY + 24, 0xFF88A0B8);
        }

        // The description area starts below the boxes, after an 8-pixel gap and a one-pixel
        // divider, and fills the panel down to a 10-pixel bottom margin.
        int loreY = boxY + boxH + 8;
        graphics.fill(x + 12, loreY, x + width - 12, loreY + 1, 0xFF353C4B);
        loreY += 4;

        int loreBoxH = y + height - loreY - 10;
        // Panels too short to leave more than 20 pixels skip the description entirely.
        // maxLoreScroll then keeps its earlier value.
        if (loreBoxH > 20) {
            // The scissor clips text to the description rectangle so partial lines can't draw over
            // the boxes or the frame.
            graphics.enableScissor(x + 12, loreY, x + width - 12, loreY + loreBoxH);
            
            Component loreComponent = hideDetails
                    ? Component.translatable("albera.modal.hidden_details").withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY)
                    : resolveText(quest.description());
                    
            if (loreComponent != null && !loreComponent.getString().isBlank()) {
                // Wraps at the panel width less 36 pixels, which keeps the text clear of the
                // scrollbar on the right.
                List<FormattedCharSequence> lines = font.split(loreComponent, width - 36);
                int totalLines = lines.size();
                // Lines are 10 pixels apart. With loreBoxH 95, nine lines are visible, and
                // fourteen wrapped lines give maxLoreScroll 5.
                int visibleLines = loreBoxH / 10;

                maxLoreScroll = Math.max(0, totalLines - visibleLines);
                // Clamps a scroll value left over from longer text, so startLine stays within
                // range even before the next wheel event.
                int startLine = Math.min(loreScroll, maxLoreScroll);
                // One extra line is attempted so a partly visible line at the bottom is
                // considered. The fit check below drops it unless its full 9-pixel height fits.
                int endLine = Math.min(startLine + visibleLines + 1, totalLines);

                for (int lineIndex = startLine; lineIndex < endLine; lineIndex++) {
                    int lineY = loreY + (lineIndex - startLine) * 10;
                    if (lineY + 9 <= loreY + loreBoxH) {
                        graphics.text(font, lines.get(lineIndex), x + 14, lineY, 0xFFD8DFEA, true);
                    }
                }

                if (maxLoreScroll > 0) {
                    int scrollTrackH = loreBoxH - 4;
                    // The thumb is proportional to the visible fraction, with a minimum of 8
                    // pixels. With a 91-pixel track, 9 visible lines and 14 total lines, it is 58
                    // pixels tall and travels (91 - 58) * loreScroll / 5 pixels.
                    int thumbH = Math.max(8, (scrollTrackH * visibleLines) / totalLines);
                    int thumbY = loreY + 2 + ((scrollTrackH - thumbH) * loreScroll) / maxLoreScroll;
                    graphics.fill(x + width - 18, loreY + 2, x + width - 15, loreY + 2 + scrollTrackH, 0xFF242A36);
                    graphics.fill(x + width - 18, thumbY, x + width - 15, thumbY + thumbH, 0xFF5B6E8C);
                }
            } else if (!hideDetails) {
                graphics.text(font, Component.translatable("albera.modal.no_description").withStyle(ChatFormatting.ITALIC), x + 14, loreY + 4, 0xFF6B7280, false);
            }

            graphics.disableScissor();
        }

        // Only the first hovered region with a non-empty tooltip is shown. A hovered region with
        // no tooltip is skipped rather than blocking the ones after it.
        for (ClickAction action : clickActions) {
            if (action.contains(mouseX, mouseY)) {
                if (action.tooltip() != null && !action.tooltip().isEmpty()) {
                    graphics.setComponentTooltipForNextFrame(font, action.tooltip(), mouseX, mouseY);
                    break;
                }
            }
        }
    }

    /**
     * Every click while the dialog is open is consumed. A click outside the panel closes it, and a
     * click inside runs the first matching region built by the last render. Regions without an
     * action, and empty space, still swallow the click so it never reaches the parent screen. The
     * button number isn't checked, so any mouse button triggers these actions.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isOpen()) return false;
        if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
            close();
            return true;
        }

        for (ClickAction action : clickActions) {
            if (action.contains(mouseX, mouseY)) {
                if (action.action() != null) action.action().run();
                return true;
            }
        }

        return true;
    }

    /**
     * Maps an id string to the stack built for it. Unknown ids are cached with the fallback book
     * too, so each distinct string is parsed and looked up only once. The same stack instance is
     * returned for a key on later calls.
     */
    private static final Map<String, ItemStack> ITEM_STACK_CACHE = new ConcurrentHashMap<>();

    /**
     * Null or blank ids return a fresh book stack and are never cached. Any other id resolves once
     * through the item registry, and ids that fail to parse, resolve to air, or throw are given
     * the book fallback.
     */
    public static ItemStack resolveItemStack(String resourceId) {
        if (resourceId == null || resourceId.isBlank()) {
            return new ItemStack(Items.BOOK);
        }
        return ITEM_STACK_CACHE.computeIfAbsent(resourceId, key -> {
            try {
                Identifier id = Identifier.tryParse(key);
                if (id != null) {
                    Item item = BuiltInRegistries.ITEM.getValue(id);
                    if (item != null && item != Items.AIR) {
                        return new ItemStack(item);
                    }
                }
            } catch (Exception ignored) {
            }
            return new ItemStack(Items.BOOK);
        });
    }

    /**
     * Returns the item's localized name when the id resolves to a registered item other than air.
     * Otherwise it returns the raw id string, and null or blank input gives a generic "item" text.
     */
    public static String resolveItemName(String resourceId) {
        if (resourceId == null || resourceId.isBlank()) {
            return Component.translatable("albera.generic.item").getString();
        }
        try {
            Identifier id = Identifier.tryParse(resourceId);
            if (id == null) return resourceId;
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item != null && item != Items.AIR) {
                return item.getName(new ItemStack(item)).getString();
            }
            return resourceId;
        } catch (Exception e) {
            return resourceId;
        }
    }

    /**
     * Checks that the registry contains the id before looking it up, so only registered entity
     * types are given a localized description. Any other id is returned unchanged.
     */
    public static String resolveEntityName(String entityId) {
        if (entityId == null || entityId.isBlank()) {
            return Component.translatable("albera.generic.entity").getString();
        }
        try {
            Identifier id = Identifier.tryParse(entityId);
            if (id == null) return entityId;
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                net.minecraft.world.entity.EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
                return type.getDescription().getString();
            }
            return entityId;
        } catch (Exception e) {
            return entityId;
        }
    }

    /**
     * Builds the standard biome translation key from the namespace and path, for example
     * "minecraft:plains" becomes "biome.minecraft.plains". If no translation exists, getString
     * returns the key itself.
     */
    public static String resolveBiomeName(String biomeId) {
        if (biomeId == null || biomeId.isBlank()) {
            return Component.translatable("albera.generic.biome").getString();
        }
        try {
            Identifier id = Identifier.tryParse(biomeId);
            if (id == null) return biomeId;
            return Component.translatable("biome." + id.getNamespace() + "." + id.getPath()).getString();
        } catch (Exception e) {
            return biomeId;
        }
    }

    /**
     * Substring checks run before any parsing and in this order, so "minecraft:the_nether" matches
     * the Nether label first. Any id containing "end" gets the End label, and only the ids left
     * over are turned into a "dimension.<namespace>.<path>" key.
     */
    public static String resolveDimensionName(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return Component.translatable("albera.generic.dimension").getString();
        }
        if (dimensionId.contains("the_nether") || dimensionId.contains("nether")) {
            return Component.translatable("albera.dimension.nether").getString();
        }
        if (dimensionId.contains("the_end") || dimensionId.contains("end")) {
            return Component.translatable("albera.dimension.end").getString();
        }
        if (dimensionId.contains("overworld")) {
            return Component.translatable("albera.dimension.overworld").getString();
        }
        try {
            Identifier id = Identifier.tryParse(dimensionId);
            if (id == null) return dimensionId;
            return Component.translatable("dimension." + id.getNamespace() + "." + id.getPath()).getString();
        } catch (Exception e) {
            return dimensionId;
        }
    }

    /**
     * Looks the id up in the advancement list the client connection holds and returns its display
     * title. Ids that aren't known there, advancements without display info, and calls made with
     * no connection all return the raw id.
     */
    public static String resolveAdvancementName(String advId) {
        if (advId == null || advId.isBlank()) {
            return Component.translatable("albera.generic.advancement").getString();
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getConnection() == null || mc.getConnection().getAdvancements() == null) {
                return advId;
            }
            Identifier id = Identifier.tryParse(advId);
            if (id == null) return advId;
            AdvancementHolder holder = mc.getConnection().getAdvancements().get(id);
            if (holder == null || holder.value().display().isEmpty()) {
                return advId;
            }
            return holder.value().display().get().getTitle().getString();
        } catch (Exception e) {
            return advId;
        }
    }

    /**
     * Strings starting with "quest." are treated as translation keys and everything else as
     * literal text. Null becomes an empty literal, so callers always get a non-null component.
     */
    public static Component resolveText(String value) {
        if (value != null && value.startsWith("quest.")) {
            return Component.translatable(value);
        }
        return Component.literal(value == null ? "" : value);
    }

    /**
     * Matches the full namespaced type, unlike the tooltips, which strip the prefix first. A type
     * in another namespace, or an item task with a null target, falls through to the writable book
     * icon.
     */
    public static ItemStack resolveTaskItemStack(TaskDefinition task) {
        if (task.type().equals("albera:item") && task.target() != null) {
            return resolveItemStack(task.target());
        }
        if (task.type().equals("albera:kill")) {
            return new ItemStack(Items.IRON_SWORD);
        }
        if (task.type().equals("albera:advancement")) {
            return new ItemStack(Items.KNOWLEDGE_BOOK);
        }
        if (task.type().equals("albera:dimension")) {
            return new ItemStack(Items.COMPASS);
        }
        if (task.type().equals("albera:biome")) {
            return new ItemStack(Items.OAK_SAPLING);
        }
        if (task.type().equals("albera:structure")) {
            return new ItemStack(Items.LODESTONE);
        }
        if (task.type().equals("albera:location")) {
            return new ItemStack(Items.RECOVERY_COMPASS);
        }
        if (task.type().equals("albera:xp")) {
            return new ItemStack(Items.EXPERIENCE_BOTTLE);
        }
        if (task.type().equals("albera:talk_to_actor")) {
            return new ItemStack(Items.EMERALD);
        }
        if (task.type().equals("albera:deliver_item")) {
            return new ItemStack(Items.CHEST);
        }
        if (task.type().equals("albera:actor_dead")) {
            return new ItemStack(Items.SKELETON_SKULL);
        }
        if (task.type().equals("albera:actor_state")) {
            return new ItemStack(Items.TOTEM_OF_UNDYING);
        }
        return new ItemStack(Items.WRITABLE_BOOK);
    }

    public static ItemStack resolveRewardItemStack(RewardDefinition reward) {
        // Item and story-item rewards show the target item, through the shared cache. A null
        // target falls through to the chest icon, as does any type that isn't listed.
        if ((reward.type().equals("albera:item") || reward.type().equals("albera:story_item")) && reward.target() != null) {
            return resolveItemStack(reward.target());
        }
        if (reward.type().equals("albera:xp")) {
            return new ItemStack(Items.EXPERIENCE_BOTTLE);
        }
        if (reward.type().equals("albera:command")) {
            return new ItemStack(Items.COMMAND_BLOCK);
        }
        return new ItemStack(Items.CHEST);
    }

    /**
     * Two overloads let callers pass either a registry holder or a plain sound event. Both play a
     * non-positional UI sound at the given pitch and do nothing if the client, its sound manager
     * or the sound is null.
     */
    private static void playSound(net.minecraft.core.Holder<SoundEvent> sound, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getSoundManager() != null && sound != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(sound.value(), pitch));
        }
    }

    /**
     * Used for constants that are typed as a plain sound event, such as the level-up sound played
     * on reward claims.
     */
    private static void playSound(SoundEvent sound, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getSoundManager() != null && sound != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch));
        }
    }
}
