/*
 * Builds the Brigadier tree for /albera and routes each subcommand to the mod's static services:
 * AlberaMod for loaded campaigns, active quest graphs, progress and campaign updates,
 * CampaignExportHelper for files, CampaignExclusions for the exclusion list and ActorServerService
 * for actor positions. Every handler returns 1 on success and 0 on failure, reporting through the
 * command source. Campaign edits (import, delete, publish, unpublish) all go through the mod
 * instance's editor update methods with the current campaign revision. Progress edits change
 * stored progress, re-evaluate the campaign for that player and then push a sync packet, in that
 * order. Publish and unpublish share setCampaignVisibility, and both locate paths share
 * locateActor.
 */
package dev.albera.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.albera.AlberaMod;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignExclusions;
import dev.albera.definition.CampaignExportHelper;
import dev.albera.definition.CampaignSettings;
import dev.albera.domain.QuestGraph;
import dev.albera.domain.ValidationIssue;
import dev.albera.progress.PlayerCampaignProgress;
import dev.albera.story.ActorServerService;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Registers the /albera command tree: reload, validate, progress edits, export, import, delete,
 * restore, publish, unpublish and actor lookup.
 */
public class AlberaCommands {

    /**
     * Registers the whole tree in one dispatcher call. The gamemaster permission check sits on
     * each child literal rather than on the root "albera" node, so any new subcommand needs its
     * own requires clause to stay gated.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("albera")
                        // Reload
                        .then(Commands.literal("reload")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .executes(ctx -> {
                                    // The source is captured here because the completion callback
                                    // below runs later and still needs it to report the outcome.
                                    CommandSourceStack source = ctx.getSource();
                                    MinecraftServer server = source.getServer();
                                    
                                    // Reloads with the currently selected pack ids, so the set of
                                    // enabled packs stays the same. The reload is asynchronous:
                                    // this lambda returns 1 as soon as the reload starts, before
                                    // the callback knows whether it succeeded.
                                    server.reloadResources(server.getPackRepository().getSelectedIds())
                                            .whenComplete((result, error) -> {
                                                // A failed reload reports the exception's message;
                                                // no counts are read in that case.
                                                if (error != null) {
                                                    source.sendFailure(Component.translatable("albera.command.reload.failure", error.getMessage()));
                                                } else {
                                                    // The counts are read inside the callback, after the
                                                    // reload finished, so they describe the freshly
                                                    // loaded data. For example, 2 campaigns whose active
                                                    // graphs hold 5 and 7 quests report 2 and 12.
                                                    int count = AlberaMod.getLoadedCampaigns().size();
                                                    int quests = AlberaMod.getProgressManager().getActiveGraphs().stream()
                                                            .mapToInt(g -> g.getAllQuests().size())
                                                            .sum();
                                                    // The final true also notifies other operators of
                                                    // the reload.
                                                    source.sendSuccess(() -> Component.translatable("albera.command.reload.success", count, quests).withStyle(ChatFormatting.GREEN), true);
                                                }
                                            });
                                    return 1;
                                })
                        )
                        // Validate
                        .then(Commands.literal("validate")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .executes(ctx -> {
                                    // Reads the validation result each active graph already
                                    // carries and prints every issue, one line per issue.
                                    CommandSourceStack source = ctx.getSource();
                                    java.util.Collection<QuestGraph> graphs = AlberaMod.getProgressManager().getActiveGraphs();
                                    
                                    int totalIssues = 0;
                                    int totalQuests = 0;
                                    
                                    // Quests are counted across all graphs even when a graph has
                                    // issues, but the total is only shown in the all-clear
                                    // message.
                                    for (QuestGraph graph : graphs) {
                                        totalQuests += graph.getAllQuests().size();
                                        var result = graph.getValidationResult();
                                        for (ValidationIssue issue : result.issues()) {
                                            totalIssues++;
                                            // Only ERROR is red; every other severity, such as
                                            // warnings, is shown in yellow.
                                            ChatFormatting color = issue.severity() == ValidationIssue.Severity.ERROR ? ChatFormatting.RED : ChatFormatting.YELLOW;
                                            // The lambda captures this iteration's issue and
                                            // colour, which are effectively final inside the loop
                                            // body.
                                            source.sendSuccess(() -> Component.literal("[" + issue.severity() + "] " + issue.targetId() + ": " + issue.message()).withStyle(color), false);
                                        }
                                    }
                                    
                                    if (totalIssues == 0) {
                                        // The loop mutates totalQuests, so it is copied into an
                                        // effectively final local before the message lambda
                                        // captures it.
                                        int qCount = totalQuests;
                                        source.sendSuccess(() -> Component.translatable("albera.command.validate.valid", graphs.size(), qCount).withStyle(ChatFormatting.GREEN), false);
                                    } else {
                                        // Same copy-before-capture step for the issue count.
                                        int issueCount = totalIssues;
                                        source.sendSuccess(() -> Component.translatable("albera.command.validate.issues", issueCount).withStyle(ChatFormatting.GOLD), false);
                                    }
                                    // Any issue makes the command return 0, warnings included: a
                                    // graph with only warnings still counts as a failed
                                    // validation.
                                    return totalIssues == 0 ? 1 : 0;
                                })
                        )
                        // Progress
                        .then(Commands.literal("progress")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("reset")
                                                .then(Commands.argument("campaign", StringArgumentType.string())
                                                        .executes(ctx -> {
                                                            // The player argument must resolve to exactly one
                                                            // online player; Brigadier raises a command error
                                                            // before this body runs otherwise.
                                                            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                                            String campaignId = StringArgumentType.getString(ctx, "campaign");
                                                            // Clears the stored progress for this player and
                                                            // campaign before anything else reads it.
                                                            AlberaMod.getProgressManager().resetProgress(player.getUUID(), campaignId);
                                                            // Re-evaluates right after the reset so the
                                                            // campaign's starting state is computed from the
                                                            // empty progress rather than left blank.
                                                            AlberaMod.getProgressManager().evaluatePlayerCampaign(player, campaignId, null);
                                                            // Progress is fetched after the evaluation so the
                                                            // synced packet carries the evaluated state, not the
                                                            // bare reset.
                                                            dev.albera.network.ServerNetworking.sendProgressSync(player, AlberaMod.getProgressManager().getOrInitProgress(player, campaignId));
                                                            // The true flag broadcasts the change to other
                                                            // operators.
                                                            ctx.getSource().sendSuccess(() -> Component.translatable("albera.command.progress.reset.success", player.getName().getString(), campaignId).withStyle(ChatFormatting.GREEN), true);
                                                            return 1;
                                                        })
                                                )
                                        )
                                        .then(Commands.literal("complete")
                                                .then(Commands.argument("campaign", StringArgumentType.string())
                                                        .then(Commands.argument("quest", StringArgumentType.string())
                                                                .executes(ctx -> {
                                                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                                                    String campaignId = StringArgumentType.getString(ctx, "campaign");
                                                                    String questId = StringArgumentType.getString(ctx, "quest");
                                                                    
                                                                    // Loads existing progress or creates it. withQuest
                                                                    // returns a new value, which is why the result is
                                                                    // reassigned and then saved explicitly.
                                                                    PlayerCampaignProgress prog = AlberaMod.getProgressManager().getOrInitProgress(player, campaignId);
                                                                    // The quest entry is replaced by a fresh COMPLETED
                                                                    // entry, so any earlier per-quest data for that
                                                                    // quest id is dropped.
                                                                    prog = prog.withQuest(questId, dev.albera.progress.QuestProgress.initial(dev.albera.progress.QuestState.COMPLETED));
                                                                    // Saved before evaluation so the evaluator sees the
                                                                    // completion and can unlock quests that depend on
                                                                    // it.
                                                                    AlberaMod.getProgressRepository().saveProgress(player.getUUID(), prog);
                                                                    
                                                                    AlberaMod.getProgressManager().evaluatePlayerCampaign(player, campaignId, null);
                                                                    // As in reset, the sync is built from progress read
                                                                    // after evaluation.
                                                                    dev.albera.network.ServerNetworking.sendProgressSync(player, AlberaMod.getProgressManager().getOrInitProgress(player, campaignId));
                                                                    ctx.getSource().sendSuccess(() -> Component.translatable("albera.command.progress.complete.success", questId, player.getName().getString()).withStyle(ChatFormatting.GREEN), true);
                                                                    return 1;
                                                                })
                                                        )
                                                )
                                        )
                                )
                        )
                        // Export Campaign
                        .then(Commands.literal("export")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("campaign", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // Export looks the campaign up by its exact id among
                                            // loaded campaigns; an unknown id fails with 0 and
                                            // writes nothing.
                                            String campaignId = StringArgumentType.getString(ctx, "campaign");
                                            Campaign camp = AlberaMod.getLoadedCampaigns().get(campaignId);
                                            if (camp == null) {
                                                ctx.getSource().sendFailure(Component.translatable("albera.command.campaign_not_found", campaignId));
                                                return 0;
                                            }
                                            try {
                                                // Relative path, resolved against the server
                                                // process's working directory.
                                                java.nio.file.Path exportDir = java.nio.file.Path.of("exports", "albera");
                                                CampaignExportHelper.ExportResult result = CampaignExportHelper.exportCampaign(camp, exportDir);
                                                // The operator is shown the absolute zip path so the
                                                // file can be found regardless of the working
                                                // directory.
                                                ctx.getSource().sendSuccess(() -> Component.translatable("albera.command.export.success", camp.id(), result.zipPath().toAbsolutePath().toString()).withStyle(ChatFormatting.GREEN), true);
                                                return 1;
                                            } catch (Exception e) {
                                                ctx.getSource().sendFailure(Component.translatable("albera.command.export.failure", e.getMessage()));
                                                return 0;
                                            }
                                        })
                                )
                        )
                        // Import Campaign File
                        .then(Commands.literal("import")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // A name ending in .json or .zip is tried as given.
                                            // Otherwise three suffixed forms are tried in order:
                                            // "mycamp" becomes mycamp.albera.zip, then
                                            // mycamp.campaign.json, then mycamp.json.
                                            String filename = StringArgumentType.getString(ctx, "file");
                                            
                                            // Check multiple candidate filenames and directories
                                            java.util.List<String> candidates = filename.endsWith(".json") || filename.endsWith(".zip") ?
                                                    java.util.List.of(filename) :
                                                    java.util.List.of(filename + ".albera.zip", filename + ".campaign.json", filename + ".json");
                                            
                                            // Stays null when no candidate exists in any
                                            // directory, which selects the not-found reply below.
                                            java.nio.file.Path targetPath = null;
                                            // Starts as the typed name so the not-found message
                                            // echoes what the operator entered.
                                            String resolvedName = filename;
                                            
                                            // Candidates form the outer loop and directories the
                                            // inner checks, so the first candidate found anywhere
                                            // wins. For example, mycamp.albera.zip in exports
                                            // beats mycamp.json in imports. For one candidate,
                                            // imports is preferred over exports, and exports over
                                            // the config campaigns folder.
                                            for (String candidate : candidates) {
                                                java.nio.file.Path importPath = java.nio.file.Path.of("imports", "albera", candidate);
                                                java.nio.file.Path exportPath = java.nio.file.Path.of("exports", "albera", candidate);
                                                java.nio.file.Path configPath = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                                                        .resolve("albera").resolve("campaigns").resolve(candidate);
                                                
                                                if (java.nio.file.Files.exists(importPath)) {
                                                    targetPath = importPath;
                                                    resolvedName = candidate;
                                                    break;
                                                } else if (java.nio.file.Files.exists(exportPath)) {
                                                    targetPath = exportPath;
                                                    resolvedName = candidate;
                                                    break;
                                                } else if (java.nio.file.Files.exists(configPath)) {
                                                    targetPath = configPath;
                                                    resolvedName = candidate;
                                                    break;
                                                }
                                            }
                                            
                                            if (targetPath == null) {
                                                ctx.getSource().sendFailure(Component.translatable("albera.command.import.not_found", resolvedName));
                                                return 0;
                                            }
                                            
                                            dev.albera.definition.CampaignExportHelper.ImportValidationResult res;
                                            // Packages are unpacked through importPackage with the
                                            // absolute working directory as the base, while plain
                                            // JSON files are only read and validated in place.
                                            if (dev.albera.definition.CampaignExportHelper.isPackage(targetPath)) {
                                                java.nio.file.Path configDir = java.nio.file.Path.of("").toAbsolutePath();
                                                res = dev.albera.definition.CampaignExportHelper.importPackage(targetPath, configDir);
                                            } else {
                                                res = dev.albera.definition.CampaignExportHelper.readAndValidate(targetPath);
                                            }
                                            
                                            // Both a valid result and a non-null campaign are
                                            // required before the campaign is applied.
                                            if (res.valid() && res.campaign() != null) {
                                                Campaign camp = res.campaign();
                                                // Applies the imported campaign through the same
                                                // update path used by the editor, passing the
                                                // current revision. The result's success flag
                                                // decides the reply.
                                                dev.albera.AlberaMod.CampaignUpdateResult updateRes = AlberaMod.getInstance().updateCampaignFromEditor(camp, AlberaMod.getCampaignRevision());
                                                if (updateRes.success()) {
                                                    ctx.getSource().sendSuccess(() -> Component.translatable("albera.command.import.success", camp.title(), camp.id()).withStyle(ChatFormatting.GREEN), true);
                                                    return 1;
                                                } else {
                                                    // The update's own message explains the failure;
                                                    // nothing is reported as imported.
                                                    ctx.getSource().sendFailure(Component.translatable("albera.command.import.failure", updateRes.message()));
                                                    return 0;
                                                }
                                            } else {
                                                String msg = res.errorMessage();
                                                // When validation gives no message, the generic text
                                                // "Error" is shown instead of a null argument.
                                                ctx.getSource().sendFailure(Component.translatable("albera.command.import.invalid", msg != null ? msg : "Error"));
                                                return 0;
                                            }
                                        })
                                )
                        )
                        // Delete Campaign
                        .then(Commands.literal("delete")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("campaign", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // Deletion first checks the loaded campaigns so an
                                            // unknown id fails early and a known one has a title
                                            // for the reply.
                                            String campaignId = StringArgumentType.getString(ctx, "campaign");
                                            Campaign camp = AlberaMod.getLoadedCampaigns().get(campaignId);
                                            if (camp == null) {
                                                ctx.getSource().sendFailure(Component.translatable("albera.command.campaign_not_found", campaignId));
                                                return 0;
                                            }
                                            // The deletion goes through the editor path with the
                                            // current revision. The camp reference read above
                                            // still holds the title and id used in the success
                                            // message after the campaign is removed.
                                            dev.albera.AlberaMod.CampaignUpdateResult res = AlberaMod.getInstance().deleteCampaignFromEditor(campaignId, AlberaMod.getCampaignRevision());
                                            if (res.success()) {
                                                ctx.getSource().sendSuccess(() -> Component.translatable("albera.command.delete.success", camp.title(), camp.id()).withStyle(ChatFormatting.GREEN), true);
                                                return 1;
                                            } else {
                                                ctx.getSource().sendFailure(Component.translatable("albera.command.delete.failure", res.message()));
                                                return 0;
                                            }
                                        })
                                )
                        )
                        // Restaurar campaña de lista de exclusiones
                        .then(Commands.literal("restore")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("campaign", StringArgumentType.string())
                                        .executes(ctx -> {
                                            String campaignId = StringArgumentType.getString(ctx, "campaign");
                                            // unexclude reports whether the id was on the
                                            // exclusion list. Restoring does not reload anything,
                                            // so the campaign appears only after /albera reload.
                                            boolean unexcluded = CampaignExclusions.unexclude(campaignId);
                                            // Returns 1 only when an entry was actually removed
                                            // from the exclusion list.
                                            if (unexcluded) {
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal("Campaña '" + campaignId + "' restaurada de exclusiones. Ejecuta /albera reload para recargarla.")
                                                                .withStyle(ChatFormatting.GREEN), true);
                                                return 1;
                                            } else {
                                                // An id that was not excluded is reported as a
                                                // failure with return 0, and nothing changes.
                                                ctx.getSource().sendFailure(Component.literal("La campaña '" + campaignId + "' no estaba en la lista de exclusiones."));
                                                return 0;
                                            }
                                        })
                                )
                        )
                        // Publish campaign to server for clients
                        .then(Commands.literal("publish")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("campaign", StringArgumentType.string())
                                        .executes(ctx -> setCampaignVisibility(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "campaign"),
                                                true
                                        ))
                                )
                        )
                        // Remove campaign from the server-visible client list
                        .then(Commands.literal("unpublish")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("campaign", StringArgumentType.string())
                                        .executes(ctx -> setCampaignVisibility(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "campaign"),
                                                false
                                        ))
                                )
                        )
                        // Localizar actor raíz
                        .then(Commands.literal("locate")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("actor", StringArgumentType.string())
                                        .executes(ctx -> locateActor(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "actor")
                                        ))
                                )
                        )
                        // Subcomando alternativo /albera actor locate <actor_id>
                        .then(Commands.literal("actor")
                                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.literal("locate")
                                        .then(Commands.argument("actor", StringArgumentType.string())
                                                .executes(ctx -> locateActor(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "actor")
                                                ))
                                        )
                                )
                        )
        );
    }

    /**
     * Finds the first loaded campaign that defines the actor id and reports its world location.
     * Campaigns are scanned in the loaded map's iteration order, so an id shared by several
     * campaigns resolves to whichever one that order yields first.
     */
    private static int locateActor(CommandSourceStack source, String actorId) {
        String foundCampaignId = null;
        for (dev.albera.definition.Campaign c : AlberaMod.getLoadedCampaigns().values()) {
            if (c.findActor(actorId) != null) {
                foundCampaignId = c.id();
                break;
            }
        }

        // No campaign defines the actor, so the command fails before the location service is
        // called.
        if (foundCampaignId == null) {
            source.sendFailure(Component.literal("No se encontró ningún actor con ID: " + actorId).withStyle(ChatFormatting.RED));
            return 0;
        }

        // The location is looked up with the campaign id found above, together with the actor id.
        ActorServerService.ActorLocationInfo loc = ActorServerService.getActorLocation(foundCampaignId, actorId);

        // Header line; false keeps these informational messages from being broadcast to other
        // operators.
        source.sendSuccess(() -> Component.literal("=== 📍 Localización de Actor ===").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        source.sendSuccess(() -> Component.literal("Actor: ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(loc.displayName() + " (" + loc.actorId() + ")").withStyle(ChatFormatting.WHITE)), false);

        // Bound actors get state, dimension, coordinates and a teleport suggestion. Unbound ones
        // get only a hint text.
        if (loc.bound()) {
            // State is upper-cased with Locale.ROOT so the result does not depend on the server's
            // default locale.
            source.sendSuccess(() -> Component.literal("Estado: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(loc.state().toUpperCase(java.util.Locale.ROOT)).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(" | Dimensión: ").withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(loc.dimension()).withStyle(ChatFormatting.YELLOW)), false);
            // Coordinates are shown with one decimal place each.
            source.sendSuccess(() -> Component.literal("Posición: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(String.format(java.util.Locale.ROOT, "X: %.1f, Y: %.1f, Z: %.1f", loc.x(), loc.y(), loc.z())).withStyle(ChatFormatting.AQUA)), false);

            // Locale.ROOT keeps a dot as the decimal separator so the command parses. For example,
            // x=10, y=64, z=-5.5 gives "/tp @s 10.0 64.0 -5.5".
            String tpCmd = String.format(java.util.Locale.ROOT, "/tp @s %.1f %.1f %.1f", loc.x(), loc.y(), loc.z());
            // SuggestCommand places the command in the clicking player's chat box instead of
            // running it, so the player must confirm it. @s then refers to whoever sends it.
            MutableComponent tpButton = Component.literal("[⚡ Haz clic aquí para Teletransportarte]")
                    .withStyle(style -> style
                            .withColor(ChatFormatting.GREEN)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.SuggestCommand(tpCmd))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Ejecutar " + tpCmd)))
                    );
            // The button is built once outside the supplier, and the lambda returns that same
            // component.
            source.sendSuccess(() -> tpButton, false);
        } else {
            // Shown when the service reports the actor is not bound in the world; the hint comes
            // from the location info.
            source.sendSuccess(() -> Component.literal("Estado: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("SIN VINCULAR EN MUNDO (Unbound)").withStyle(ChatFormatting.YELLOW)), false);
            source.sendSuccess(() -> Component.literal("Pista de exploración: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(loc.hint()).withStyle(ChatFormatting.WHITE)), false);
        }

        // Both the bound and the unbound branch count as success; only an unknown actor id returns
        // 0.
        return 1;
    }

    /**
     * Publishes or unpublishes by rebuilding the campaign with its serverVisible setting changed
     * and submitting it through the editor update path. The flag is applied even when it already
     * has the requested value.
     */
    private static int setCampaignVisibility(CommandSourceStack source, String campaignId, boolean visible) {
        Campaign current = AlberaMod.getLoadedCampaigns().get(campaignId);
        if (current == null) {
            source.sendFailure(Component.translatable("albera.command.campaign_not_found", campaignId));
            return 0;
        }

        // withServerVisible and withSettings return new values, so current stays unchanged and
        // still supplies the title and id for the reply.
        CampaignSettings settings = current.settings().withServerVisible(visible);
        Campaign updated = current.withSettings(settings);
        // Uses the same revision-carrying update as import, so visibility changes follow the same
        // success rules as editor edits.
        dev.albera.AlberaMod.CampaignUpdateResult result = AlberaMod.getInstance()
                .updateCampaignFromEditor(updated, AlberaMod.getCampaignRevision());

        // A rejected update reports the editor's message under a shared visibility key for both
        // directions.
        if (!result.success()) {
            source.sendFailure(Component.translatable("albera.command.visibility.failure", result.message()));
            return 0;
        }

        // visible=true selects the publish key in green, and false selects the unpublish key in
        // gold. Both replies are broadcast to operators.
        source.sendSuccess(() -> Component.translatable(
                visible ? "albera.command.publish.success" : "albera.command.unpublish.success",
                current.title(),
                current.id()
        ).withStyle(visible ? ChatFormatting.GREEN : ChatFormatting.GOLD), true);
        return 1;
    }
}
