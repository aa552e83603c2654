package dev.albera.domain;

import java.util.List;

/**
 * Immutable list of the issues found while building a QuestGraph.
 */
public record QuestValidationResult(List<ValidationIssue> issues) {

    /**
     * A null list becomes empty. The list is copied, so later changes by the caller do not leak in.
     */
    public QuestValidationResult {
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    /**
     * Warnings do not make a campaign invalid; only an ERROR issue does.
     */
    public boolean isValid() {
        return issues.stream().noneMatch(issue -> issue.severity() == ValidationIssue.Severity.ERROR);
    }
}
