// Stand-in for the game's ServerPlayer: a connected player with rights, advancements and chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    /** Where chat lines sent to a player go (the launcher prints them). */
    public static BiConsumer<ServerPlayer, Component> systemMessageSink =
            (player, message) -> System.out.println("[" + player.getGameProfile().name() + "] " + message.getString());
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissions, this::sendSystemMessage, false, getGameProfile().name());
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Nothing goes over a connection, unlike the game; the message only reaches the sink.
        systemMessageSink.accept(this, message);
    }

    /** Throws the stack on the ground at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        // throwRandomly is ignored and the item gets no motion, unlike the game's drop.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
        level().addFreshEntity(item);
        return item;
    }
}
