/*
 * Checks that writing a campaign to JSON and reading it back keeps each reward's claim mode, its
 * amount, and the campaign as a whole.
 */
package dev.albera.definition;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CampaignCodecTest {
    /**
     * The first reward sets manual against the campaign's automatic default. The second sets no
     * claim at all, so it reads as automatic.
     */
    private static final String CAMPAIGN = """
        {
          "id": "test:intro", "title": "Intro",
          "settings": { "default_reward_claim": "automatic" },
          "chapters": [ { "id": "test:one", "title": "One", "quests": [
            { "id": "test:q1", "title": "First", "tasks": [ { "id": "test:t", "type": "albera:check" } ], "rewards": [
              { "id": "test:manual", "type": "albera:xp", "amount": 5, "claim": "manual" },
              { "id": "test:auto", "type": "albera:xp" } ] } ] } ]
        }
        """;

    @Test
    void manualClaimSurvivesAWriteUnderAnAutomaticDefault() {
        Campaign read = CampaignCodec.fromJson(CAMPAIGN);
        // Reads back what toJson wrote, so any field the writer drops or changes shows up as a
        // difference from the first read.
        Campaign again = CampaignCodec.fromJson(CampaignCodec.toJson(read));
        var rewards = again.chapters().getFirst().quests().getFirst().rewards();
        assertEquals("manual", rewards.get(0).claim());
        assertEquals("automatic", rewards.get(1).claim());
        assertEquals(5, rewards.get(0).amount());
        assertEquals(read, again);
    }
}
