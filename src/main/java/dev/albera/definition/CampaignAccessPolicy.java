/*
 * Shows a campaign when its settings mark it server-visible or to game masters, and never shows a
 * null campaign.
 */
package dev.albera.definition;

public final class CampaignAccessPolicy {
    private CampaignAccessPolicy() {
    }

    public static boolean isVisibleTo(Campaign campaign, boolean gameMaster) {
        return campaign != null && (campaign.settings().serverVisible() || gameMaster);
    }
}
