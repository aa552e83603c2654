// Stand-in for the game's CommandSourceStack: who runs a command, with which rights, and where its output goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final PermissionSet permissions;
    private final Consumer<Component> output;
    private final boolean silent;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, Entity entity, PermissionSet permissions, Consumer<Component> output, boolean silent, String textName) {
        this.server = server;
        this.entity = entity;
        this.permissions = permissions;
        this.output = output;
        this.silent = silent;
        this.textName = textName;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }
    public String getTextName() { return textName; }
    public PermissionSet permissions() { return permissions; }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(server, entity, newPermissions, output, silent, textName);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, permissions, output, true, textName);
    }

    /**
     * broadcastToAdmins is ignored in this stub; the game also relays such feedback to operators
     * when its game rules allow.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) output.accept(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
