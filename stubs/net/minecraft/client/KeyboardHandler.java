// Stand-in for the game's KeyboardHandler: the clipboard, and key presses and typed characters sent to the open
// screen, or to the key mappings when no screen is open.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }

    public void keyPress(KeyEvent event) {
        if (minecraft.gui.screen() != null) minecraft.gui.screen().keyPressed(event);
        else KeyMapping.click(event.key());
    }

    public void charTyped(char c) {
        if (minecraft.gui.screen() != null) minecraft.gui.screen().charTyped(c);
    }
}
