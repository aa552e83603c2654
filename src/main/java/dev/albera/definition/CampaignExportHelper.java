package dev.albera.definition;

import dev.albera.domain.QuestGraph;
import dev.albera.domain.QuestValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles export and import of campaign JSON files.
 * <p>
 * A group of helper methods for reading and writing campaign files.
 */
public final class CampaignExportHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignExportHelper.class);
    /** Portable package format version stored in albera-package.json. */
    public static final int PACKAGE_FORMAT_VERSION = 1;

    private static final String MANIFEST_PATH = "albera-package.json";
    private static final String CAMPAIGN_PATH = "campaign/campaign.json";
    /**
     * Marks a texture that points into the archive. The rest is the archive path, e.g.
     * "albera-package:images/intro/1_door.png".
     */
    private static final String PACKAGE_PREFIX = "albera-package:";
    /**
     * 64 MiB caps the whole package on export and import. 32 MiB caps each entry on import and
     * each image on export.
     */
    private static final long MAX_PACKAGE_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_ENTRY_BYTES = 32L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 2048;

    private CampaignExportHelper() {}

    public record ExportResult(Path jsonPath, Path zipPath) {}

    /**
     * Validation outcome from importing or parsing a campaign file.
     */
    public record ImportValidationResult(
        Campaign campaign,
        boolean valid,
        String errorMessage
    ) {}

    /**
     * Gson serializes these records, so component names are the JSON keys of
     * albera-package.json. Renaming one stops existing packages from reading.
     */
    private record PackageManifest(int formatVersion, String campaignId, String campaignPath,
        String campaignSha256, List<PackageAsset> assets) {}
    private record PackageAsset(String type, String chapterId, String elementId, String path,
        String sha256, String originalReference) {}
    private record PackageContents(Campaign campaign, PackageManifest manifest, Map<String, byte[]> entries) {}

    /**
     * Compatibility wrapper: use the process working directory as a source root.
     */
    public static ExportResult exportCampaign(Campaign campaign, Path exportDir) throws IOException {
        // Relative texture references then resolve against the working directory of the running
        // process.
        return exportCampaign(campaign, exportDir, Path.of("").toAbsolutePath().normalize());
    }

    /**
     * Writes the campaign JSON and a fully portable sibling ZIP package.
     * <p>
     * The package contains the graph plus every chapter image and text resource,
     * so importing it on another world does not depend on local image paths.
     * It is still a PLAINTEXT distribution format.
     */
    public static ExportResult exportCampaign(
        Campaign campaign,
        Path exportDir,
        Path assetRoot
    ) throws IOException {
        Files.createDirectories(exportDir);
        String safeName = safeName(campaign.id());
        Path jsonPath = exportDir.resolve(safeName + ".campaign.json");
        // The plain JSON is written before any asset is read, so a later IOException in this
        // method leaves this file on disk without a matching ZIP.
        Files.writeString(
            jsonPath,
            CampaignCodec.toJson(campaign),
            StandardCharsets.UTF_8
        );

        Map<String, byte[]> entries = new LinkedHashMap<>();
        List<PackageAsset> assets = new ArrayList<>();
        List<Chapter> packagedChapters = new ArrayList<>();
        int imageIndex = 0;
        int textIndex = 0;
        for (Chapter chapter : campaign.chapters()) {
            List<ChapterImage> images = new ArrayList<>();
            for (ChapterImage image : chapter.images()) {
                Path source = resolveExternalImage(assetRoot,
                    image.texture());
                String texture = image.texture();
                // A missing local reference must fail export instead
                // of silently producing a package that will be rejected later.
                String normalizedReference = texture.replace('\\', '/');
                // The absolute check matters because resolveExternalImage returns null for an
                // absolute path whose file does not exist.
                boolean declaredLocal = normalizedReference.startsWith("imports/")
                    || normalizedReference.startsWith("screenshots/")
                    || normalizedReference.startsWith("config/")
                    || isAbsolutePath(texture);
                if (source == null && declaredLocal) {
                    throw new IOException("No se encontró la imagen local '" + texture
                        + "' de " + image.id());
                }
                if (source != null && Files.isRegularFile(source)) {
                    byte[] bytes = Files.readAllBytes(source);
                    // Same 32 MiB cap that readLimited applies per entry on import, so an image
                    // accepted here is not refused there for size.
                    if (bytes.length > MAX_ENTRY_BYTES) {
                        throw new IOException("Imagen demasiado grande: "
                            + source.getFileName());
                    }
                    String chapterDir = safeName(chapter.id());
                    // imageIndex runs across all chapters and is incremented before use, so it
                    // starts at 1. Two chapters whose IDs reduce to the same safeName still get
                    // distinct paths. Example: the first image, id "Door", chapter "Intro", file
                    // door.PNG, becomes "images/intro/1_door.png".
                    String archivePath = "images/" + chapterDir + "/"
                        + (++imageIndex) + "_" + safeName(image.id())
                        + extension(source.getFileName().toString());
                    entries.put(archivePath, bytes);
                    assets.add(new PackageAsset("image", chapter.id(), image.id(), archivePath,
                        sha256(bytes), image.texture()));
                    // Only copied textures get the package prefix. References that resolved to
                    // nothing and are not declared local, such as URI-like ones, stay as written,
                    // and readPackage ignores them.
                    texture = PACKAGE_PREFIX + archivePath;
                }
                images.add(new ChapterImage(image.id(), image.x(), image.y(),
                    image.width(), image.height(), texture, image.rotation(),
                    image.alpha(), image.hoverText()));
            }
            List<ChapterText> texts = new ArrayList<>();
            // Each text is also stored as its own archive entry; campaign.json keeps
            // the text unchanged so the import can cross-check both copies.
            for (ChapterText chapterText : chapter.texts()) {
                byte[] bytes = chapterText.text().getBytes(StandardCharsets.UTF_8);
                String chapterDir = safeName(chapter.id());
                String archivePath = "texts/" + chapterDir + "/"
                    + (++textIndex) + "_" + safeName(chapterText.id()) + ".txt";
                entries.put(archivePath, bytes);
                assets.add(new PackageAsset("text", chapter.id(), chapterText.id(),
                    archivePath, sha256(bytes), null));
                texts.add(chapterText);
            }
            // Texts go into the packaged chapter unchanged.
            packagedChapters.add(copyChapter(chapter, images, texts));
        }
        Campaign packagedCampaign = campaign.withChapters(packagedChapters);
        byte[] campaignBytes = CampaignCodec.toJson(packagedCampaign)
            .getBytes(StandardCharsets.UTF_8);
        // Entries keep insertion order in the archive: assets first, then campaign.json, then the
        // manifest. The manifest must come after campaignBytes because it carries that hash.
        entries.put(CAMPAIGN_PATH, campaignBytes);
        PackageManifest manifest = new PackageManifest(PACKAGE_FORMAT_VERSION,
            campaign.id(), CAMPAIGN_PATH, sha256(campaignBytes), List.copyOf(assets));
        entries.put(MANIFEST_PATH, CampaignCodec.GSON.toJson(manifest)
            .getBytes(StandardCharsets.UTF_8));

        Path zipPath = exportDir.resolve(safeName + ".albera.zip");
        long packageBytes = 0;
        // This sums uncompressed bytes, the same quantity readPackage caps at 64 MiB, so a package
        // refused here would also be refused on import.
        for (byte[] entry : entries.values()) {
            packageBytes += entry.length;
        }
        if (packageBytes > MAX_PACKAGE_BYTES) {
            throw new IOException("El contenido del paquete supera 64 MiB.");
        }
        try (ZipOutputStream zip = new ZipOutputStream(
            Files.newOutputStream(zipPath))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        LOGGER.info("Exported campaign '{}' to {} and portable package {}",
            campaign.id(), jsonPath, zipPath);
        return new ExportResult(jsonPath, zipPath);
    }

    /**
     * Parses and validates a campaign JSON string.
     */
    public static ImportValidationResult parseAndValidate(String json) {
        if (json == null || json.isBlank()) {
            return new ImportValidationResult(null, false,
                "El contenido JSON está vacío.");
        }
        String cleaned = json.trim();
        // A byte order mark left over from reading a file as text is removed before parsing.
        if (cleaned.startsWith("\ufeff")) {
            cleaned = cleaned.substring(1).trim();
        }
        // Strips a Markdown code fence. Example: "```json\n{...}\n```" becomes "{...}". The whole
        // first line is dropped, including any language tag.
        if (cleaned.startsWith("```")) {
            int firstNewline = cleaned.indexOf('\n');
            if (firstNewline != -1) {
                cleaned = cleaned.substring(firstNewline + 1);
            }
            if (cleaned.endsWith("```")) {
                cleaned = cleaned.substring(0, cleaned.length() - 3);
            }
            cleaned = cleaned.trim();
        }
        try {
            Campaign campaign = CampaignCodec.fromJson(cleaned);
            return validateCampaign(campaign);
        } catch (Exception e) {
            // The message is null when the exception carries none.
            return new ImportValidationResult(null, false, e.getMessage());
        }
    }

    /**
     * Reads and validates a campaign JSON file or package from disk.
     */
    public static ImportValidationResult readAndValidate(Path path) {
        if (!Files.isRegularFile(path)) {
            return new ImportValidationResult(null, false,
                "El archivo no existe: " + path);
        }
        try {
            // Packages are detected by file name only, not by content.
            if (isPackage(path)) {
                // readPackage has already checked structure, paths and hashes; this adds the graph
                // rules.
                return validateCampaign(readPackage(path).campaign());
            }
            return parseAndValidate(Files.readString(path, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new ImportValidationResult(null, false, "Error al leer el archivo: " + e.getMessage());
        }
    }

    /**
     * Safely extracts a portable package and copies its assets below the
     * game directory. Campaign paths are rewritten to the local installed files;
     * the original world never needs to be reachable again.
     */
    public static ImportValidationResult importPackage(Path packagePath, Path gameDirectory) {
        // Any exception becomes an invalid result with a prefixed message. Images installed before
        // the failure stay on disk.
        try {
            PackageContents contents = readPackage(packagePath);
            // Validate the packaged graph before installing any asset.
            ImportValidationResult packageValidation =
                validateCampaign(contents.campaign());
            if (!packageValidation.valid()) {
                return packageValidation;
            }
            Path gameRoot = gameDirectory.toAbsolutePath().normalize();
            // Re-importing a campaign with the same sanitized ID reuses this directory, and
            // REPLACE_EXISTING below overwrites same-named images.
            Path installRoot = gameRoot.resolve("imports/albera/packages")
                .resolve(safeName(contents.campaign().id())).normalize();
            // Normalize again before creating anything and reject traversal escapes
            // caused either by unusual archive names or a future regression in safeName().
            if (!installRoot.startsWith(gameRoot)) {
                throw new IOException("Ruta de instalación inválida.");
            }
            Files.createDirectories(installRoot);
            Map<String, String> installedImages = new HashMap<>();
            for (PackageAsset asset : contents.manifest().assets()) {
                // Text assets are not installed as files. Their content already lives in
                // campaign.json and was compared against it in readPackage.
                if (!"image".equals(asset.type())) continue;
                // Never null here, because readPackage has already called required() for every
                // manifest asset path.
                byte[] bytes = contents.entries().get(asset.path());
                Path relative = Path.of(asset.path()).normalize();
                // Paths remain under imports/albera/packages/<campaign>/ and cannot
                // escape through either path separator variant.
                if (relative.isAbsolute() || relative.startsWith("..")) {
                    throw new IOException("Ruta insegura: " + asset.path());
                }
                Path target = installRoot.resolve(relative).normalize();
                if (!target.startsWith(installRoot)) {
                    throw new IOException("Ruta insegura: " + asset.path());
                }
                Files.createDirectories(target.getParent());
                // Write to a temporary sibling and move it into place. This avoids
                // exposing a truncated image at the final path while import is running.
                Path temporary = Files.createTempFile(target.getParent(), ".albera-", ".tmp");
                Files.write(temporary, bytes);
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Store the path relative to the game directory, with forward slashes.
                installedImages.put(asset.chapterId() + "\n" + asset.elementId(),
                    gameRoot.relativize(target).toString().replace('\\', '/'));
            }
            List<Chapter> chapters = new ArrayList<>();
            for (Chapter chapter : contents.campaign().chapters()) {
                List<ChapterImage> images = new ArrayList<>();
                for (ChapterImage image : chapter.images()) {
                    String texture = image.texture();
                    // Textures without the prefix, such as remote references, are kept unchanged.
                    if (texture.startsWith(PACKAGE_PREFIX)) {
                        texture = installedImages.get(
                            chapter.id() + "\n" + image.id());
                        // If this mapping is missing the package is internally
                        // inconsistent; fail import before saving a broken campaign.
                        if (texture == null) {
                            throw new IOException("Falta la imagen empaquetada "
                                + image.id());
                        }
                    }
                    images.add(new ChapterImage(image.id(), image.x(), image.y(),
                        image.width(), image.height(), texture, image.rotation(),
                        image.alpha(), image.hoverText()));
                }
                chapters.add(copyChapter(chapter, images, chapter.texts()));
            }
            Campaign installed = contents.campaign().withChapters(chapters);
            // Validated again because textures changed. The returned campaign is the rewritten
            // one, and this method does not save it.
            return validateCampaign(installed);
        } catch (Exception e) {
            return new ImportValidationResult(null, false,
                "Paquete Albera inválido: " + e.getMessage());
        }
    }

    /**
     * Lists all campaign JSON files and packages in the given directory.
     */
    public static List<Path> findCampaignFiles(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) {
            return List.of();
        }
        try (var stream = Files.list(dir)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(p -> {
                    // Matching ignores case, so "Intro.Campaign.JSON" is listed.
                    String name = p.getFileName().toString().toLowerCase();
                    return name.endsWith(".campaign.json")
                        || name.endsWith(".albera.zip");
                })
                .toList();
        } catch (IOException e) {
            LOGGER.warn("Failed to scan directory for campaigns: {}", dir, e);
            return List.of();
        }
    }

    /** Returns true when the file name has the Albera package extension. */
    public static boolean isPackage(Path path) {
        // Lowercased first, so ".ALBERA.ZIP" also counts.
        return path != null && path.getFileName().toString()
            .toLowerCase().endsWith(".albera.zip");
    }

    private static PackageContents readPackage(Path path) throws IOException {
        // This limits the compressed file on disk. The uncompressed total is checked separately
        // while entries are read.
        if (Files.size(path) > MAX_PACKAGE_BYTES) {
            throw new IOException("El paquete supera 64 MiB.");
        }
        Map<String, byte[]> entries = new HashMap<>();
        long totalUncompressed = 0;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // Limiting the number of (possibly empty) files prevents a crafted
            // central directory from forcing an excessively large map allocation
            // before any content is validated.
            if (zip.size() > MAX_ENTRIES) {
                throw new IOException("El paquete contiene demasiados archivos.");
            }
            var enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName().replace('\\', '/');
                Path normalized = Path.of(name).normalize();
                // Accept only ordinary, canonical archive-relative files. Rejecting
                // absolute, non-canonical and parent-directory paths closes
                // the ZIP-slip vector before any bytes are read.
                if (normalized.isAbsolute() || normalized.startsWith("..")
                    || normalized.toString().replace('\\', '/').equals(name) == false) {
                    throw new IOException("Ruta insegura: " + name);
                }
                byte[] bytes = readLimited(zip.getInputStream(entry),
                    MAX_ENTRY_BYTES);
                // The check runs after each entry is fully read, so memory held can reach 64 MiB
                // plus one entry of up to 32 MiB before it fires.
                totalUncompressed += bytes.length;
                if (totalUncompressed > MAX_PACKAGE_BYTES) {
                    throw new IOException("El contenido del paquete supera 64 MiB.");
                }
                // Backslashes were already turned into slashes, so "images\a.png" and
                // "images/a.png" count as the same entry.
                if (entries.put(name, bytes) != null) {
                    throw new IOException("Entrada duplicada: " + name);
                }
            }
        }
        // Gson returns null for empty input, which the check below turns into a version error.
        PackageManifest manifest = CampaignCodec.GSON.fromJson(new String(
            required(entries, MANIFEST_PATH), StandardCharsets.UTF_8),
            PackageManifest.class);
        // Future package versions may have incompatible paths or hashes; require the
        // exact version this build understands rather than attempting a best-effort read.
        if (manifest == null || manifest.formatVersion() != PACKAGE_FORMAT_VERSION) {
            throw new IOException("Versión de paquete no compatible.");
        }
        // The campaign payload path is not interchangeable with arbitrary entries;
        // it is part of the compatibility contract for this archive format.
        if (!CAMPAIGN_PATH.equals(manifest.campaignPath())) {
            throw new IOException("Ruta de campaña no compatible.");
        }
        byte[] campaignBytes = required(entries, manifest.campaignPath());
        // campaign.json is the graph source of truth; any corruption changes its hash
        // and aborts before anything is rewritten or installed.
        verifyHash(manifest.campaignSha256(), campaignBytes, manifest.campaignPath());
        Campaign campaign = CampaignCodec.fromJson(
            new String(campaignBytes, StandardCharsets.UTF_8));
        // Keep the manifest identity tied to the campaign payload. A consistent
        // archive containing another world's assets becomes impossible to construct
        // accidentally during import.
        if (!campaign.id().equals(manifest.campaignId())) {
            throw new IOException("El ID del manifiesto no coincide con la campaña.");
        }
        Map<String, ChapterText> texts = new HashMap<>();
        Map<String, ChapterImage> packagedImages = new HashMap<>();
        for (Chapter chapter : campaign.chapters()) {
            for (ChapterText text : chapter.texts()) {
                texts.put(chapter.id() + "\n" + text.id(), text);
            }
            for (ChapterImage image : chapter.images()) {
                if (image.texture().startsWith(PACKAGE_PREFIX)) {
                    packagedImages.put(chapter.id() + "\n" + image.id(), image);
                }
            }
        }
        Set<String> textAssets = new HashSet<>();
        Set<String> imageAssets = new HashSet<>();
        Set<String> assetPaths = new HashSet<>();
        // A missing assets array counts as empty. That passes only when the campaign has no texts
        // and no prefixed images.
        for (PackageAsset asset : manifest.assets() == null ? List.<PackageAsset>of() : manifest.assets()) {
            // Canonical asset paths enforce one-to-one correspondence between manifest
            // entries and actual ZIP entries.
            if (!assetPaths.add(asset.path())) {
                throw new IOException("Asset duplicado: " + asset.path());
            }
            byte[] bytes = required(entries, asset.path());
            // Every asset must match the manifest hash. This prevents silently
            // substituting a referenced image/text with different bytes.
            verifyHash(asset.sha256(), bytes, asset.path());
            // Each asset must belong to exactly one text or packaged image of the
            // campaign. This closes substitution/misplacement bugs.
            if ("text".equals(asset.type())) {
                String key = asset.chapterId() + "\n" + asset.elementId();
                if (!asset.path().startsWith("texts/") || !textAssets.add(key)) {
                    throw new IOException("Asset de texto inválido: " + asset.path());
                }
                ChapterText text = texts.get(key);
                // The manifest checksum says "the chosen bytes are intact"; this
                // comparison says those bytes are the exact text selected by the graph.
                if (text == null || !text.text().equals(
                    new String(bytes, StandardCharsets.UTF_8))) {
                    throw new IOException("El texto " + asset.elementId()
                        + " no coincide con campaign.json.");
                }
            } else if ("image".equals(asset.type())) {
                String key = asset.chapterId() + "\n" + asset.elementId();
                ChapterImage image = packagedImages.get(key);
                // Exactly one manifest asset may represent a local image, and the live
                // texture reference must be that asset rather than merely similar metadata.
                if (!asset.path().startsWith("images/") || !imageAssets.add(key)
                    || image == null || !image.texture().equals(
                    PACKAGE_PREFIX + asset.path())) {
                    throw new IOException("Asset de imagen inválido: " + asset.path());
                }
            } else {
                throw new IOException("Tipo de asset no compatible: " + asset.type());
            }
        }
        // Conversely, the manifest must explain every packaged resource that the
        // graph needs; a valid-looking campaign with an unreadable image is not importable.
        if (!textAssets.equals(texts.keySet())) {
            throw new IOException(
                "El paquete no contiene todos los textos del canvas.");
        }
        if (!imageAssets.equals(packagedImages.keySet())) {
            throw new IOException(
                "El paquete no contiene todas las imágenes locales.");
        }
        return new PackageContents(campaign, manifest, entries);
    }

    private static ImportValidationResult validateCampaign(Campaign campaign) {
        if (campaign == null) {
            return new ImportValidationResult(null, false,
                "No se pudo interpretar la campaña.");
        }
        QuestGraph graph = new QuestGraph(campaign);
        QuestValidationResult result = graph.getValidationResult();
        if (!result.isValid()) {
            StringBuilder message = new StringBuilder();
            // Each issue becomes one line, "[severity] message", and the trailing newline is
            // trimmed.
            result.issues().forEach(i ->
                message.append('[').append(i.severity()).append("] ")
                    .append(i.message()).append('\n'));
            // Graph failures still return the parsed campaign. Parse failures return null.
            return new ImportValidationResult(campaign, false,
                message.toString().trim());
        }
        return new ImportValidationResult(campaign, true, null);
    }

    private static Chapter copyChapter(Chapter source, List<ChapterImage> images,
        List<ChapterText> texts) {
        return new Chapter(source.id(), source.title(), source.description(),
            source.icon(), source.appearance(), source.quests(), source.groups(),
            images, texts);
    }

    private static Path resolveExternalImage(Path root, String reference) {
        if (reference == null || reference.isBlank() || reference.startsWith(PACKAGE_PREFIX)) {
            return null;
        }
        try {
            String normalized = reference.replace('\\', '/');
            // Path.of can throw for names the platform rejects. That is caught below and treated
            // as not found.
            Path supplied = Path.of(reference);
            // Reading an absolute path is a developer convenience for files created
            // outside Albera. It is resolved on the producer machine and immediately
            // copied into the portable archive; importers never need this absolute path.
            if (supplied.isAbsolute() && Files.isRegularFile(supplied)) {
                return supplied.normalize();
            }
            // Explicit workspace-relative locations below the known directories.
            if (normalized.startsWith("imports/") || normalized.startsWith("screenshots/")
                || normalized.startsWith("config/")) {
                Path candidate = root.resolve(normalized).normalize();
                return Files.isRegularFile(candidate) ? candidate : null;
            }
            // Any URI-like reference is not a local file and is intentionally handled
            // as a missing/remote resource.
            if (reference.contains(":")) return null;
            // Compatibility order for historical references: first literal relative
            // workspace path, then the managed imports/screenshots directories.
            Path direct = root.resolve(reference).normalize();
            if (Files.isRegularFile(direct)) return direct;
            Path imported = root.resolve("imports/albera/images").resolve(normalized).normalize();
            if (Files.isRegularFile(imported)) return imported;
            Path screenshot = root.resolve("screenshots").resolve(normalized).normalize();
            return Files.isRegularFile(screenshot) ? screenshot : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isAbsolutePath(String value) {
        try {
            return Path.of(value).isAbsolute();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] readLimited(InputStream input, long limit) throws IOException {
        try (InputStream stream = input; var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            // The ZIP header can lie about uncompressed size. Enforce the real byte
            // count while streaming; otherwise one crafted entry can exhaust memory
            // before any hash/manifest validation has a chance to fail.
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // Exactly limit bytes are accepted; one more byte fails.
                if (total > limit) {
                    throw new IOException("Un archivo del paquete supera 32 MiB.");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static byte[] required(Map<String, byte[]> entries, String path) throws IOException {
        byte[] bytes = entries.get(path);
        // Required by manifest or graph metadata; a missing entry makes the package
        // structurally incomplete rather than merely unable to render one image.
        if (bytes == null) throw new IOException("Falta " + path);
        return bytes;
    }

    private static void verifyHash(String expected, byte[] bytes, String path) throws IOException {
        // Case-insensitive comparison is harmless for tools that write uppercase
        // hexadecimal; the digest is still restricted to an exact SHA-256 value.
        if (expected == null || !expected.equalsIgnoreCase(sha256(bytes))) {
            throw new IOException("Hash SHA-256 inválido: " + path);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this should not occur in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String safeName(String value) {
        // Restrict filenames to a boring portable ASCII alphabet. This protects both
        // the exported archive and later extraction paths from separators and
        // control characters.
        String safe = value == null ? "asset" : value.toLowerCase()
            .replaceAll("[^a-z0-9._-]+", "_");
        // The package namespace does not need leading/trailing separators, and this
        // also guarantees that a non-empty campaign ID cannot become only "_" after
        // replacing its entire content with invalid characters. A name of dots alone
        // ("." or "..") would point at a parent folder, so it becomes "asset" too.
        safe = safe.replaceAll("^_+|_+$", "");
        return safe.isBlank() || safe.matches("\\.+") ? "asset" : safe;
    }

    private static String extension(String filename) {
        int dot = filename.lastIndexOf('.');
        // Never inherit an arbitrary source extension (for example .jar or .exe) for
        // a resource embedded as image data. Unknown extensions are normalized to PNG.
        if (dot < 0 || dot == filename.length() - 1) return ".png";
        String ext = filename.substring(dot).toLowerCase();
        return ext.matches("\\.(png|jpg|jpeg|webp|bmp|gif)") ? ext : ".png";
    }
}
