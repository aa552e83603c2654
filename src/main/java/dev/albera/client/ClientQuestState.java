/*
 * Keeps the client's quest data in one shared, synchronized instance: campaigns from local JSON
 * files and campaigns sent by the server, plus per-campaign player progress, pinned quests, editor
 * status and saved canvas positions. Whether a server connection is active decides which source is
 * copied into the active campaign map, and each change to a source ends by rebuilding that map and
 * repairing the selection. Every progress change passes through updateProgress, which shows
 * completion toasts, follows and prunes pins and auto-pins. Without a server, tasks and rewards
 * are evaluated on the client and the progress is written to a per-server file in the config
 * directory.
 */
package dev.albera.client;

import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignCodec;
import dev.albera.definition.Quest;
import dev.albera.progress.PlayerCampaignProgress;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding client-side campaign and player progress data.
 */
public class ClientQuestState {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientQuestState.class);
    /**
     * Created eagerly; with the private constructor this is the only instance, and all public
     * methods lock on it.
     */
    private static final ClientQuestState INSTANCE = new ClientQuestState();


    /**
     * Filled from the config directory's campaign files; only used as the active source while no
     * server connection is active.
     */
    private final Map<String, Campaign> localCampaigns = new LinkedHashMap<>();
    /**
     * Filled by setCampaigns and putCampaign while connected.
     */
    private final Map<String, Campaign> serverCampaigns = new LinkedHashMap<>();
    /**
     * Active view rebuilt from one of the two maps above; its insertion order decides the fallback
     * selection and the order selectAdjacentCampaign cycles through.
     */
    private final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    /**
     * Keyed by campaign id; its iteration order, and so the order of the saved JSON array, is
     * unspecified.
     */
    private final Map<String, PlayerCampaignProgress> progressMap = new HashMap<>();
    private String selectedCampaignId;
    private String selectedChapterId;
    /**
     * Record equality covers both ids, so the same quest id in two campaigns gives two distinct
     * pins.
     */
    public record PinnedQuestRef(String campaignId, String questId) {}
    /**
     * Insertion-ordered, so the earliest remaining pin is the one returned by getPinnedQuestId,
     * getPinnedCampaignId and getPinnedQuest.
     */
    private final Set<PinnedQuestRef> pinnedQuests = new LinkedHashSet<>();
    private boolean editorAllowed;
    private boolean editorSaving;
    /**
     * Starts true so no failed-save state is reported before any save has happened.
     */
    private boolean editorLastSaveSuccessful = true;
    private String editorMessage = "";
    private long campaignRevision;


    public record CanvasViewState(double panX, double panY, double zoom, double chapterScrollY) {}
    public record QuestLocation(String campaignId, String chapterId, Quest quest) {}
    /**
     * Keys are built as campaignId + "/" + chapterId in saveCanvasState and getChapterCanvasState.
     */
    private final Map<String, CanvasViewState> chapterCanvasStates = new HashMap<>();


    private boolean serverConnectionActive;



    /**
     * Wall-clock epoch millis; updateProgress shows no toasts while the current time is before
     * this value, and 0 leaves toasts on.
     */
    private long suppressToastsUntil = 0;

    /**
     * Updated on every canvas save, even when the campaign or chapter id is null.
     */
    private CanvasViewState lastCanvasState;

    private ClientQuestState() {}

    public static ClientQuestState getInstance() {
        return INSTANCE;
    }

    /**
     * Suppresses quest completion toasts for the given duration.
     */
    public synchronized void setSuppressToastsWindow(long millis) {
        // Replaces any current window rather than extending it: called with 2000 at time T, toasts
        // resume at T+2000 even if an earlier window reached later.
        this.suppressToastsUntil = System.currentTimeMillis() + millis;
    }

    /**
     * Triggered on client-side world join. Initializes state and sets up local or cleared progress based on server state.
     */
    public synchronized void onWorldJoin(boolean alberaServerAvailable) {
        // Opens a 4000 ms window with no completion toasts after joining.
        this.suppressToastsUntil = System.currentTimeMillis() + 4000;
        this.serverConnectionActive = alberaServerAvailable;


        // Old progress and server campaigns are dropped before anything is reloaded; the
        // connection flag is already set, so the rebuild inside loadLocalCampaigns picks the right
        // source.
        progressMap.clear();
        serverCampaigns.clear();
        loadLocalCampaigns();


        // Only an offline session restores saved client progress; when connected, progress arrives
        // through updateProgress.
        if (!alberaServerAvailable) {
            loadClientProgressLocally();
        }


        // While connected, the active map is empty here until setCampaigns delivers the server
        // list.
        rebuildActiveCampaigns();
    }

    /**
     * Clears all world-specific state and falls back to local campaigns.
     */
    public synchronized void clearWorldState() {
        // Local campaigns and the selection are kept; only world-bound data is dropped.
        this.progressMap.clear();
        this.pinnedQuests.clear();

        this.chapterCanvasStates.clear();
        this.lastCanvasState = null;
        this.serverCampaigns.clear();

        // With the flag off, the rebuild below falls back to local campaigns and keeps the
        // selection only if that id exists locally.
        this.serverConnectionActive = false;
        this.editorAllowed = false;
        this.editorSaving = false;
        this.campaignRevision = 0L;

        // Runs after the flag reset so the local source is chosen; the editor message and
        // last-save flag keep their values.
        rebuildActiveCampaigns();
        this.suppressToastsUntil = System.currentTimeMillis() + 4000;
    }

    /**
     * Loads locally saved campaigns from configuration directory files.
     */
    public synchronized void loadLocalCampaigns() {
        // Cleared first so campaigns whose files were removed disappear; if the scan fails the map
        // stays empty.
        localCampaigns.clear();
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("campaigns");
            if (Files.exists(configDir) && Files.isDirectory(configDir)) {
                // Depth 1 covers the directory and its direct children only; files in
                // subdirectories are not read.
                try (java.util.stream.Stream<Path> stream = Files.walk(configDir, 1)) {
                    stream.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                            .forEach(path -> {
                                try {
                                    String json = Files.readString(path, StandardCharsets.UTF_8);
                                    Campaign campaign = CampaignCodec.fromJson(json);
                                    // Keyed by the id inside the JSON, not by file name; when two
                                    // files share an id, the one walked last wins, and walk order
                                    // is not specified.
                                    localCampaigns.put(campaign.id(), campaign);
                                } catch (Exception e) {
                                    // A bad file is logged and skipped, so the remaining files
                                    // still load.
                                    LOGGER.warn("Failed to load local campaign from {}: {}", path, e.getMessage());
                                }
                            });
                }
            }
        } catch (Throwable e) {
            LOGGER.error("Failed to scan local campaigns: {}", e.getMessage());
        }
        rebuildActiveCampaigns();
    }

    /**
     * Replaces the cached server campaigns with campaigns synchronized from the server.
     */
    public synchronized void setCampaigns(List<Campaign> campaignList) {
        // A server list switches to the server source even when onWorldJoin was told no server was
        // available.
        this.serverConnectionActive = true;
        serverCampaigns.clear();
        // For duplicate ids the last campaign in the list wins, but keeps the map position of the
        // first occurrence.
        for (Campaign c : campaignList) {
            serverCampaigns.put(c.id(), c);
        }
        rebuildActiveCampaigns();
    }

    /**
     * Copies the whole chosen source into the active map, then repairs a selection that no longer
     * exists. Example: with "a" selected and the server sending "b" then "c", the selection
     * becomes "b" and the chapter becomes b's first chapter. If that first campaign has no
     * chapters, the chapter id is left as it was.
     */
    private synchronized void rebuildActiveCampaigns() {
        campaigns.clear();
        if (serverConnectionActive) {
            campaigns.putAll(serverCampaigns);
        } else {
            campaigns.putAll(localCampaigns);
        }

        // A selection that still exists is left untouched, chapter id included.
        if (selectedCampaignId == null || !campaigns.containsKey(selectedCampaignId)) {
            if (!campaigns.isEmpty()) {
                Campaign first = campaigns.values().iterator().next();
                selectedCampaignId = first.id();
                if (!first.chapters().isEmpty()) {
                    selectedChapterId = first.chapters().get(0).id();
                }
            } else {
                selectedCampaignId = null;
                selectedChapterId = null;
            }
        }
    }

    public synchronized boolean isConnectedToAlberaServer() {
        return serverConnectionActive;
    }

    /**
     * Writes go to whichever source is active; only the offline path also writes the campaign to
     * disk.
     */
    public synchronized void putCampaign(Campaign campaign) {
        if (serverConnectionActive) {
            serverCampaigns.put(campaign.id(), campaign);
        } else {
            localCampaigns.put(campaign.id(), campaign);
            saveCampaignLocally(campaign);
        }
        rebuildActiveCampaigns();
    }

    /**
     * Removal follows the same routing as putCampaign; the offline path also deletes the file.
     */
    public synchronized void removeCampaign(String campaignId) {
        if (serverConnectionActive) {
            serverCampaigns.remove(campaignId);
        } else {
            localCampaigns.remove(campaignId);
            deleteCampaignLocally(campaignId);
        }
        rebuildActiveCampaigns();
    }

    /**
     * Saves an individual campaign configuration file to disk.
     */
    public synchronized void saveCampaignLocally(Campaign campaign) {
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("campaigns");
            Files.createDirectories(configDir);
            // Every character except letters, digits, dot and hyphen becomes an underscore, e.g.
            // "albera:main quest" gives "albera_main_quest.json".
            String safeName = campaign.id().replaceAll("[^a-zA-Z0-9.-]", "_") + ".json";
            Path file = configDir.resolve(safeName);
            // Overwrites any existing file of that name.
            Files.writeString(file, CampaignCodec.toJson(campaign), StandardCharsets.UTF_8);
            LOGGER.info("Saved local campaign to {}", file);
        } catch (Throwable e) {
            LOGGER.error("Failed to save local campaign: {}", e.getMessage());
        }
    }

    /**
     * Deletes a campaign configuration file from disk.
     */
    public synchronized void deleteCampaignLocally(String campaignId) {
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("campaigns");
            // Uses the same name mapping as saveCampaignLocally so it finds the file written
            // there.
            String safeName = campaignId.replaceAll("[^a-zA-Z0-9.-]", "_") + ".json";
            Path file = configDir.resolve(safeName);
            if (Files.exists(file)) {
                Files.delete(file);
                LOGGER.info("Deleted local campaign file {}", file);
            }
        } catch (Throwable e) {
            LOGGER.error("Failed to delete local campaign: {}", e.getMessage());
        }
    }

    /**
     * Completely resets all client-side progress metadata for a specific campaign id.
     */
    public synchronized void resetCampaignProgressLocally(String campaignId) {
        // A null id leaves progress untouched.
        if (campaignId == null) return;
        // The client lookup is guarded, so a failure falls through to the "local" id.
        net.minecraft.client.Minecraft mc = null;
        try {
            mc = net.minecraft.client.Minecraft.getInstance();
        } catch (Throwable ignored) {

        }
        // Uses the player's UUID when a player exists, otherwise "local".
        String uuid = mc != null && mc.player != null ? mc.player.getStringUUID() : "local";
        dev.albera.progress.PlayerCampaignProgress initial =
                dev.albera.progress.PlayerCampaignProgress.initial(campaignId, uuid);
        // Stored directly in the map, so updateProgress does not run: no toasts, no pin changes,
        // and nothing is written to disk here.
        progressMap.put(campaignId, initial);
    }

    public synchronized String getSelectedCampaignId() {
        return selectedCampaignId;
    }

    /**
     * Replaces all editor fields in one locked step; a null message is stored as "".
     */
    public synchronized void updateEditorState(boolean allowed, boolean saving,
            boolean lastSaveSuccessful, String message, long revision) {
        this.editorAllowed = allowed;
        this.editorSaving = saving;
        this.editorLastSaveSuccessful = lastSaveSuccessful;
        this.editorMessage = message == null ? "" : message;
        this.campaignRevision = revision;
    }

    public synchronized boolean isEditorAllowed() {
        return editorAllowed;
    }

    public synchronized boolean isEditorSaving() {
        return editorSaving;
    }

    public synchronized boolean wasEditorLastSaveSuccessful() {
        return editorLastSaveSuccessful;
    }

    public synchronized String getEditorMessage() {
        return editorMessage;
    }

    public synchronized long getCampaignRevision() {
        return campaignRevision;
    }

    /**
     * Sets only the saving flag and message key; the permission, last-save result and revision
     * keep their values.
     */
    public synchronized void markEditorSaving() {
        this.editorSaving = true;
        this.editorMessage = "albera.editor.saving";
    }

    /**
     * Stores the new progress, then compares each quest in it with the previous state to show
     * toasts, follow pins to successors and auto-pin, and finally drops pins of this campaign's
     * finished quests. Quests absent from the new progress are not looked at.
     */
    public synchronized void updateProgress(PlayerCampaignProgress progress) {
        PlayerCampaignProgress oldProgress = progressMap.get(progress.campaignId());
        progressMap.put(progress.campaignId(), progress);

        // Checked once per call, so every quest in this update follows the same decision.
        boolean suppressToasts = System.currentTimeMillis() < suppressToastsUntil;
        Campaign camp = campaigns.get(progress.campaignId());
        // If the campaign is not in the active map, only the store and the final pin pruning
        // happen.
        if (camp != null) {
            for (Map.Entry<String, dev.albera.progress.QuestProgress> entry : progress.quests().entrySet()) {
                String qId = entry.getKey();
                dev.albera.progress.QuestProgress newQp = entry.getValue();
                dev.albera.progress.QuestProgress oldQp = oldProgress != null ? oldProgress.getQuest(qId) : null;

                // "Done" covers finished states and CLAIMABLE; a toast needs a not-done to done
                // change, existing earlier progress for this campaign and no suppression window,
                // so the first progress ever received for a campaign never shows a toast.
                boolean wasDone = oldQp != null
                        && (oldQp.state().isFinished() || oldQp.state() == dev.albera.progress.QuestState.CLAIMABLE);
                boolean isNowDone = newQp.state().isFinished()
                        || newQp.state() == dev.albera.progress.QuestState.CLAIMABLE;

                if (!wasDone && isNowDone && oldProgress != null && !suppressToasts) {
                    dev.albera.definition.Quest quest = camp.findQuest(qId);
                    if (quest != null) {
                        // Each link of the client and toast manager chain is null-checked before
                        // adding the toast.
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        if (mc != null && mc.gui != null && mc.gui.toastManager() != null) {
                            mc.gui.toastManager().addToast(new dev.albera.client.gui.QuestToast(quest));
                        }
                    }
                }

                // Narrower than "done" above: CLAIMABLE does not count, only COMPLETED or CLAIMED.
                boolean wasFinished = oldQp != null
                        && (oldQp.state() == dev.albera.progress.QuestState.COMPLETED
                        || oldQp.state() == dev.albera.progress.QuestState.CLAIMED);
                boolean isNowFinished = newQp.state() == dev.albera.progress.QuestState.COMPLETED
                        || newQp.state() == dev.albera.progress.QuestState.CLAIMED;

                // When a pinned quest finishes, every uncompleted quest in any chapter that lists
                // it as a dependency is pinned once its dependencies are met. Example: C depends
                // on A and B; if the completed ids hold A but not B, C is pinned only when its
                // logic is "OR" (any case). Any other value, null included, needs every
                // dependency.
                if (!wasFinished && isNowFinished) {
                    PinnedQuestRef completedRef = new PinnedQuestRef(progress.campaignId(), qId);
                    if (pinnedQuests.contains(completedRef)) {
                        Set<String> completedIds = progress.getCompletedQuestIds();
                        for (dev.albera.definition.Chapter ch : camp.chapters()) {
                            for (dev.albera.definition.Quest cand : ch.quests()) {
                                if (cand.dependencies().contains(qId) && !completedIds.contains(cand.id())) {
                                    boolean depsMet = "OR".equalsIgnoreCase(cand.dependencyLogic()) ?
                                            cand.dependencies().stream().anyMatch(completedIds::contains) :
                                            cand.dependencies().stream().allMatch(completedIds::contains);
                                    if (depsMet) {
                                        pinnedQuests.add(new PinnedQuestRef(progress.campaignId(), cand.id()));
                                    }
                                }
                            }
                        }
                    }
                }

                // The config is read for each quest; with auto-pinning on, a quest that moves into
                // IN_PROGRESS or CLAIMABLE from any other state, or from having no earlier entry,
                // gets pinned.
                if (dev.albera.client.config.AlberaClientConfig.get().autoPinOnProgress) {
                    boolean hadProgress = oldQp != null
                            && (oldQp.state() == dev.albera.progress.QuestState.IN_PROGRESS
                            || oldQp.state() == dev.albera.progress.QuestState.CLAIMABLE);
                    boolean hasNewProgress = newQp.state() == dev.albera.progress.QuestState.IN_PROGRESS
                            || newQp.state() == dev.albera.progress.QuestState.CLAIMABLE;
                    if (!hadProgress && hasNewProgress) {
                        pinnedQuests.add(new PinnedQuestRef(progress.campaignId(), qId));
                    }
                }
            }
        }

        // Runs even for inactive campaigns; a finished quest has already been used above to pin
        // its successors before it is unpinned here. Pins of other campaigns, and pins whose quest
        // has no entry in this progress, stay.
        pinnedQuests.removeIf(ref -> {
            if (ref.campaignId().equals(progress.campaignId())) {
                dev.albera.progress.QuestProgress qp = progress.getQuest(ref.questId());
                return qp != null
                        && (qp.state() == dev.albera.progress.QuestState.COMPLETED
                        || qp.state() == dev.albera.progress.QuestState.CLAIMED);
            }
            return false;
        });
    }

    /**
     * A read-only view of the live map, not a copy; holders see later rebuilds, and reading it
     * happens outside this lock.
     */
    public synchronized Map<String, Campaign> getCampaigns() {
        return Collections.unmodifiableMap(campaigns);
    }

    /**
     * With no selection this looks up a null key and returns null.
     */
    public synchronized Campaign getSelectedCampaign() {
        return campaigns.get(selectedCampaignId);
    }

    /**
     * The id is not checked; an unknown id leaves the chapter null, and the next rebuild replaces
     * that selection.
     */
    public synchronized void setSelectedCampaignId(String campaignId) {
        this.selectedCampaignId = campaignId;
        Campaign camp = campaigns.get(campaignId);
        if (camp != null && !camp.chapters().isEmpty()) {
            this.selectedChapterId = camp.chapters().get(0).id();
        } else {
            this.selectedChapterId = null;
        }
    }

    /**
     * Wraps around in both directions; Java's % keeps the sign, so negative results are shifted
     * up. Example: three campaigns, index 0, direction -1 gives -1 % 3 = -1, then 2. A selection
     * missing from the active map restarts at index 0.
     */
    public synchronized void selectAdjacentCampaign(int direction) {
        if (campaigns.isEmpty()) {
            return;
        }

        java.util.List<String> ids = new java.util.ArrayList<>(campaigns.keySet());
        int currentIndex = selectedCampaignId != null ? ids.indexOf(selectedCampaignId) : -1;
        int nextIndex;
        if (currentIndex < 0) {
            nextIndex = 0;
        } else {
            nextIndex = (currentIndex + direction) % ids.size();
            if (nextIndex < 0) {
                nextIndex += ids.size();
            }
        }

        setSelectedCampaignId(ids.get(nextIndex));
    }

    public synchronized String getSelectedChapterId() {
        return selectedChapterId;
    }

    /**
     * Not checked against the selected campaign's chapters.
     */
    public synchronized void setSelectedChapterId(String chapterId) {
        this.selectedChapterId = chapterId;
    }

    /**
     * Returns null when the stored chapter id is not among the selected campaign's chapters.
     */
    public synchronized dev.albera.definition.Chapter getSelectedChapter() {
        Campaign camp = getSelectedCampaign();
        if (camp != null && selectedChapterId != null) {
            for (dev.albera.definition.Chapter ch : camp.chapters()) {
                if (ch.id().equals(selectedChapterId)) {
                    return ch;
                }
            }
        }
        return null;
    }

    public synchronized PlayerCampaignProgress getProgress(String campaignId) {
        return progressMap.get(campaignId);
    }

    /**
     * Without progress for the campaign, a fresh LOCKED progress is returned instead of null.
     */
    public synchronized dev.albera.progress.QuestProgress getQuestProgress(String campaignId, String questId) {
        PlayerCampaignProgress prog = progressMap.get(campaignId);
        if (prog != null) {
            return prog.getQuest(questId);
        }
        return dev.albera.progress.QuestProgress.initial(dev.albera.progress.QuestState.LOCKED);
    }



    /**
     * A copy, so callers can iterate without holding the lock while pins change.
     */
    public synchronized List<PinnedQuestRef> getPinnedQuests() {
        return new ArrayList<>(pinnedQuests);
    }

    public synchronized boolean isPinned(String campaignId, String questId) {
        if (campaignId == null || questId == null) return false;
        return pinnedQuests.contains(new PinnedQuestRef(campaignId, questId));
    }

    /**
     * Returns whether the quest is pinned after the call; null ids change nothing and report
     * false.
     */
    public synchronized boolean togglePinnedQuest(String campaignId, String questId) {
        if (campaignId == null || questId == null) return false;
        PinnedQuestRef ref = new PinnedQuestRef(campaignId, questId);
        if (pinnedQuests.contains(ref)) {
            pinnedQuests.remove(ref);
            return false;
        } else {
            pinnedQuests.add(ref);
            return true;
        }
    }

    /**
     * The multiSelect flag has no effect; this behaves like the two-argument form.
     */
    public synchronized boolean togglePinnedQuest(String campaignId, String questId, boolean multiSelect) {
        return togglePinnedQuest(campaignId, questId);
    }

    public synchronized void removePinnedQuest(String campaignId, String questId) {
        if (campaignId != null && questId != null) {
            pinnedQuests.remove(new PinnedQuestRef(campaignId, questId));
        }
    }

    /**
     * Leaves exactly one pin, or none when either id is null.
     */
    public synchronized void setPinnedQuest(String campaignId, String questId) {
        pinnedQuests.clear();
        if (campaignId != null && questId != null) {
            pinnedQuests.add(new PinnedQuestRef(campaignId, questId));
        }
    }

    public synchronized void clearPinnedQuests() {
        pinnedQuests.clear();
    }

    public synchronized String getPinnedQuestId() {
        return pinnedQuests.isEmpty() ? null : pinnedQuests.iterator().next().questId();
    }

    public synchronized String getPinnedCampaignId() {
        return pinnedQuests.isEmpty() ? null : pinnedQuests.iterator().next().campaignId();
    }

    /**
     * Resolves the earliest pin; returns null when that pin's campaign is not active.
     */
    public synchronized Quest getPinnedQuest() {
        if (pinnedQuests.isEmpty()) {
            return null;
        }
        PinnedQuestRef first = pinnedQuests.iterator().next();
        Campaign campaign = campaigns.get(first.campaignId());
        return campaign == null ? null : campaign.findQuest(first.questId());
    }

    /**
     * Searches only active campaigns, in campaign then chapter order, and returns the first match,
     * so a quest id shared across campaigns resolves to the earliest one.
     */
    public synchronized QuestLocation findQuestLocation(String questId) {
        if (questId == null) {
            return null;
        }
        for (Campaign camp : campaigns.values()) {
            for (dev.albera.definition.Chapter chap : camp.chapters()) {
                dev.albera.definition.Quest q = chap.getQuest(questId);
                if (q != null) {
                    return new QuestLocation(camp.id(), chap.id(), q);
                }
            }
        }
        return null;
    }

    /**
     * The last state is always stored; the per-chapter entry needs both ids.
     */
    public synchronized void saveCanvasState(String campaignId, String chapterId, double panX, double panY, double zoom, double chapterScrollY) {
        this.lastCanvasState = new CanvasViewState(panX, panY, zoom, chapterScrollY);
        if (campaignId != null && chapterId != null) {
            chapterCanvasStates.put(campaignId + "/" + chapterId, lastCanvasState);
        }
    }

    public synchronized CanvasViewState getLastCanvasState() {
        return lastCanvasState;
    }

    public synchronized CanvasViewState getChapterCanvasState(String campaignId, String chapterId) {
        if (campaignId == null || chapterId == null) return null;
        return chapterCanvasStates.get(campaignId + "/" + chapterId);
    }


    /**
     * Marks one task done as TaskProgress(1, true), then derives the quest state from all its
     * tasks: every task complete gives CLAIMABLE when the quest has manual rewards, else
     * COMPLETED; otherwise IN_PROGRESS. A quest with no tasks counts as all done. Progress created
     * here uses the player id "client".
     */
    public synchronized void completeTaskClientSide(String campaignId, String questId, String taskId) {
        dev.albera.definition.Campaign camp = campaigns.get(campaignId);
        if (camp == null) return;
        Quest quest = camp.findQuest(questId);
        if (quest == null) return;

        PlayerCampaignProgress prog = progressMap.computeIfAbsent(campaignId, id -> PlayerCampaignProgress.initial(id, "client"));
        dev.albera.progress.QuestProgress qp = prog.getQuest(questId);
        dev.albera.progress.TaskProgress tp = new dev.albera.progress.TaskProgress(1, true);
        qp = qp.withTaskProgress(taskId, tp);

        boolean allDone = true;
        for (dev.albera.definition.TaskDefinition t : quest.tasks()) {
            if (!qp.getTask(t.id()).complete()) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            qp = qp.withState(quest.hasManualRewards() ? dev.albera.progress.QuestState.CLAIMABLE : dev.albera.progress.QuestState.COMPLETED);
        } else {
            qp = qp.withState(dev.albera.progress.QuestState.IN_PROGRESS);
        }
        prog = prog.withQuest(questId, qp);

        // Passing through updateProgress makes toasts and pin rules apply, then the whole progress
        // map is saved whether or not a server is connected.
        updateProgress(prog);


        saveClientProgressLocally();
    }


    /**
     * Needs existing progress for the campaign. The reward is marked claimed even when the
     * campaign or quest cannot be found; the quest becomes CLAIMED only when each of its rewards
     * is claimed, so a quest without rewards becomes CLAIMED straight away.
     */
    public synchronized void claimRewardClientSide(String campaignId, String questId, String rewardId) {
        PlayerCampaignProgress prog = progressMap.get(campaignId);
        if (prog == null) return;
        dev.albera.progress.QuestProgress qp = prog.getQuest(questId);
        if (qp == null) return;

        qp = qp.withRewardClaimed(rewardId);



        dev.albera.definition.Campaign camp = campaigns.get(campaignId);
        if (camp != null) {
            Quest quest = camp.findQuest(questId);
            if (quest != null) {
                boolean allClaimed = true;
                for (dev.albera.definition.RewardDefinition r : quest.rewards()) {
                    if (!qp.isRewardClaimed(r.id())) {
                        allClaimed = false;
                        break;
                    }
                }
                if (allClaimed) {
                    qp = qp.withState(dev.albera.progress.QuestState.CLAIMED);
                }
            }
        }
        prog = prog.withQuest(questId, qp);

        // Same path as task completion: updateProgress for toasts and pins, then a save to disk.
        updateProgress(prog);


        saveClientProgressLocally();
    }


    /**
     * Offline only: for each local campaign it unlocks quests whose dependencies are met, then
     * checks the open tasks of quests that are not COMPLETED or CLAIMED against the player. Only
     * item, XP and dimension task types can complete here; other types are never touched. A task
     * below its target records nothing, so partial counts are not stored.
     */
    public synchronized void evaluateClientTasks(net.minecraft.client.player.LocalPlayer player) {
        if (player == null || isConnectedToAlberaServer()) {
            return;
        }
        boolean anyChanged = false;
        for (dev.albera.definition.Campaign camp : localCampaigns.values()) {
            // Missing progress is created with the player's UUID.
            PlayerCampaignProgress prog = progressMap.computeIfAbsent(camp.id(), id -> dev.albera.progress.PlayerCampaignProgress.initial(id, player.getStringUUID()));
            // Built again for each campaign on every call.
            dev.albera.domain.QuestGraph graph = new dev.albera.domain.QuestGraph(camp);
            for (dev.albera.definition.Chapter chap : camp.chapters()) {
                for (Quest quest : chap.quests()) {
                    dev.albera.progress.QuestProgress qp = prog.getQuest(quest.id());
                    // As on the server, a LOCKED quest whose dependencies are met becomes AVAILABLE.
                    if (qp.state() == dev.albera.progress.QuestState.LOCKED && graph.areDependenciesMet(quest.id(), prog.getCompletedQuestIds())) {
                        qp = qp.withState(dev.albera.progress.QuestState.AVAILABLE);
                        prog = prog.withQuest(quest.id(), qp);
                        anyChanged = true;
                    }
                    // Checked after unlocking, so a quest unlocked in this pass is also evaluated
                    // for tasks.
                    if (qp.state() == dev.albera.progress.QuestState.COMPLETED || qp.state() == dev.albera.progress.QuestState.CLAIMED) {
                        continue;
                    }
                    boolean taskModified = false;
                    for (dev.albera.definition.TaskDefinition taskDef : quest.tasks()) {
                        dev.albera.progress.TaskProgress tp = qp.getTask(taskDef.id());
                        if (tp.complete()) {
                            continue;
                        }
                        // Sums stacks whose item text contains the target; a blank target counts
                        // every stack. Example: amount 16, target "oak_log", stacks of 10 and 8
                        // give 18, stored as TaskProgress(18, true).
                        if ("albera:item".equals(taskDef.type())) {
                            int count = 0;
                            String target = taskDef.target();
                            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                                net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
                                if (!stack.isEmpty()) {
                                    if (target.isBlank() || stack.getItem().toString().contains(target)) {
                                        count += stack.getCount();
                                    }
                                }
                            }
                            if (count >= taskDef.amount()) {
                                qp = qp.withTaskProgress(taskDef.id(), new dev.albera.progress.TaskProgress(count, true));
                                taskModified = true;
                            }
                        } else if ("albera:xp".equals(taskDef.type())) {
                            // Compares experience levels, not points, and stores the level reached
                            // as the progress value.
                            if (player.experienceLevel >= taskDef.amount()) {
                                qp = qp.withTaskProgress(taskDef.id(), new dev.albera.progress.TaskProgress(player.experienceLevel, true));
                                taskModified = true;
                            }
                        } else if ("albera:dimension".equals(taskDef.type())) {
                            // The dimension id string must match the target exactly, ignoring
                            // case.
                            String dim = player.level().dimension().identifier().toString();
                            if (dim.equalsIgnoreCase(taskDef.target())) {
                                qp = qp.withTaskProgress(taskDef.id(), new dev.albera.progress.TaskProgress(1, true));
                                taskModified = true;
                            }
                        }
                    }
                    // Same state rule as completeTaskClientSide.
                    if (taskModified) {
                        boolean allDone = true;
                        for (dev.albera.definition.TaskDefinition t : quest.tasks()) {
                            if (!qp.getTask(t.id()).complete()) {
                                allDone = false;
                                break;
                            }
                        }
                        if (allDone) {
                            qp = qp.withState(quest.hasManualRewards() ? dev.albera.progress.QuestState.CLAIMABLE : dev.albera.progress.QuestState.COMPLETED);
                        } else {
                            qp = qp.withState(dev.albera.progress.QuestState.IN_PROGRESS);
                        }
                        prog = prog.withQuest(quest.id(), qp);
                        anyChanged = true;
                    }
                }
            }
            // The flag is not reset between campaigns, so after the first change every later
            // campaign's progress is also passed to updateProgress.
            if (anyChanged) {
                updateProgress(prog);
            }
        }
        // One save after all campaigns rather than one per campaign.
        if (anyChanged) {
            saveClientProgressLocally();
        }
    }


    /**
     * Writes every campaign's progress as one JSON array to a file named by getClientStorageKey.
     * It takes no lock itself; every caller here is synchronized. Errors are only logged.
     */
    private void saveClientProgressLocally() {
        try {
            Path progDir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("client_progress");
            Files.createDirectories(progDir);
            String clientKey = getClientStorageKey();
            Path file = progDir.resolve(clientKey + ".json");
            List<dev.albera.progress.PlayerCampaignProgress> list = new ArrayList<>(progressMap.values());
            String json = dev.albera.progress.ProgressCodec.GSON.toJson(list.toArray(new dev.albera.progress.PlayerCampaignProgress[0]));
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            LOGGER.warn("Failed to save local client progress: {}", e.getMessage());
        }
    }

    /**
     * A missing, blank or unreadable file leaves the map as it is; for duplicate campaign ids in
     * the array the later entry wins.
     */
    private void loadClientProgressLocally() {
        try {
            Path progDir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("client_progress");
            String clientKey = getClientStorageKey();
            Path file = progDir.resolve(clientKey + ".json");
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                if (!json.isBlank()) {
                    dev.albera.progress.PlayerCampaignProgress[] arr = dev.albera.progress.ProgressCodec.GSON.fromJson(json, dev.albera.progress.PlayerCampaignProgress[].class);
                    if (arr != null) {
                        for (dev.albera.progress.PlayerCampaignProgress p : arr) {
                            progressMap.put(p.campaignId(), p);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.warn("Failed to load local client progress: {}", e.getMessage());
        }
    }

    /**
     * Gives each server address its own file: "host:25565" becomes "server_host_25565". With no
     * current server entry, or on any error, the key is "local_client", so all such sessions share
     * one file.
     */
    private String getClientStorageKey() {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getCurrentServer() == null || mc.getCurrentServer().ip == null) {
                return "local_client";
            }
            return "server_" + mc.getCurrentServer().ip.replaceAll("[^a-zA-Z0-9.-]", "_");
        } catch (Throwable e) {
            return "local_client";
        }
    }
}
