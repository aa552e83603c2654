/*
 * Builds two-quest campaigns and checks QuestGraph's validation. A simple dependency passes with
 * no issues, while a cycle combined with a missing dependency fails and reports both messages.
 */
package dev.albera.domain;

import dev.albera.definition.CampaignCodec;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuestGraphTest {
    /** Two quests, each with one check task; %s and %s are their dependency lists. */
    private static QuestGraph graph(String depsOfA, String depsOfB) {
        // Both quests reuse the task id test:t.
        return new QuestGraph(CampaignCodec.fromJson("""
            { "id": "test:c", "title": "C", "chapters": [ { "id": "test:ch", "title": "Ch", "quests": [
              { "id": "test:a", "title": "A", "dependencies": [%s], "tasks": [ { "id": "test:t", "type": "albera:check" } ] },
              { "id": "test:b", "title": "B", "dependencies": [%s], "tasks": [ { "id": "test:t", "type": "albera:check" } ] } ] } ] }
            """.formatted(depsOfA, depsOfB)));
    }

    @Test
    void goodCampaignIsValid() {
        // B depends on A only. The shared task id is evidently accepted, since validation passes.
        QuestGraph g = graph("", "\"test:a\"");
        // Prints the issues if the assertion fails.
        assertTrue(g.isValid(), () -> g.getValidationResult().issues().toString());
        assertTrue(g.getValidationResult().issues().isEmpty());
    }

    @Test
    void cycleAndMissingDependencyAreReported() {
        // A needs B and B needs A, which forms a cycle. B also needs test:gone, which does not
        // exist.
        QuestGraph g = graph("\"test:b\"", "\"test:a\", \"test:gone\"");
        assertFalse(g.isValid());
        var messages = g.getValidationResult().issues().stream().map(ValidationIssue::message).toList();
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Cyclic dependency detected")), messages::toString);
        assertTrue(messages.contains("Quest references non-existent dependency: test:gone"), messages::toString);
    }
}
