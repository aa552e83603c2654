// Stand-in for the game's ServerData: a multiplayer server entry (its address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
