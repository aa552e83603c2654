package dev.albera.domain;

/**
 * Immutable validation issue with a severity, the ID it concerns and a message.
 */
public record ValidationIssue(Severity severity, String targetId, String message) {

    public enum Severity {
        WARNING,
        ERROR
    }

    public static ValidationIssue error(String targetId, String message) {
        return new ValidationIssue(Severity.ERROR, targetId, message);
    }

    /**
     * QuestGraph only uses error(); this factory builds the WARNING severity.
     */
    public static ValidationIssue warning(String targetId, String message) {
        return new ValidationIssue(Severity.WARNING, targetId, message);
    }
}
