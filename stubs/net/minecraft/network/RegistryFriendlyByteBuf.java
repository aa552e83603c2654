// Stand-in for the game's RegistryFriendlyByteBuf: the byte buffer play payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
