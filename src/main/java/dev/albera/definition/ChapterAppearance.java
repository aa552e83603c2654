/*
 * Per-chapter display overrides, where an empty string means no override and a zero quest size
 * means 1.0.
 */
package dev.albera.definition;

/**
 * Apariencia del capítulo: fondo, forma y tamaño predeterminados, visibilidad de misiones y enfoque inicial.
 */
public record ChapterAppearance(String background, String defaultQuestShape, double defaultQuestSize,
                                boolean hideQuestsUntilDependencies, boolean hideDetailsUntilAvailable, String autofocusQuestId) {

    public static final ChapterAppearance DEFAULT = new ChapterAppearance("", "", 1.0D, false, false, "");

    public ChapterAppearance {
        if (background == null) background = "";
        if (defaultQuestShape == null) defaultQuestShape = "";
        if (autofocusQuestId == null) autofocusQuestId = "";
        // Zero counts as unset and becomes 1.0 before the range check. For example, 0.4 throws
        // while 0.5 and 3.0 pass.
        if (defaultQuestSize == 0.0D) defaultQuestSize = 1.0D;
        if (defaultQuestSize < 0.5D || defaultQuestSize > 3.0D) {
            throw new IllegalArgumentException("default_quest_size must be between 0.5 and 3.0");
        }
    }
}
