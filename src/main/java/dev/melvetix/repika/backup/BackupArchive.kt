/*
 * Writes and reads backup zip archives made of a manifest, library and preferences JSON, and up to
 * three named media files. write serialises the parts, checks names and size limits, and records
 * each file's size and SHA-256 in manifest.json, which is stored first. read works defensively: it
 * caps the file size and entry count, streams each entry under per-entry and total byte limits,
 * then checks that the manifest lists exactly the stored files with matching sizes and hashes and
 * that component counts match the decoded library. JSON goes through json, which rejects malformed
 * UTF-8, deep nesting and trailing content.
 */
package dev.melvetix.repika.backup

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object BackupArchive {
    /**
     * 64 MiB bounds the archive on disk, the summed entries on write and the total decompressed
     * bytes on read.
     */
    const val MAX_BYTES = 64L * 1024 * 1024
    /**
     * Each JSON entry may hold up to 24 MiB, though read gives the manifest a tighter 64 KiB cap.
     */
    const val JSON_BYTES = 24 * 1024 * 1024
    val mediaNames = setOf("media/avatar.webp", "media/cover.webp", "media/poster.webp")
    /**
     * Only these six names are accepted on read, which also excludes directory paths.
     */
    private val allowed = mediaNames + setOf("manifest.json", "library.json", "preferences.json")

    fun write(file: File, library: BackupLibrary, preferences: JSONObject, media: Map<String, ByteArray>, version: String, warnings: List<String>) {
        val libraryBytes = library.json().toString().toByteArray()
        val preferencesBytes = preferences.toString().toByteArray()
        // Insertion order fixes the zip entry order: library, preferences, then media.
        val entries: MutableMap<String, ByteArray> = linkedMapOf("library.json" to libraryBytes, "preferences.json" to preferencesBytes)
        // An unknown media name throws IllegalArgumentException before anything is written.
        require(media.keys.all(mediaNames::contains))

        entries += media
        require(entries.values.sumOf { it.size.toLong() } <= MAX_BYTES)
        require(entries.filterKeys { it.endsWith(".json") }.values.all { it.size <= JSON_BYTES })
        // components stores only a row count per component, and read compares these counts with
        // the decoded library.
        val manifest = JSONObject()
            .put("formatVersion", 1)
            .put("appVersion", version)
            .put("exportedAt", Instant.now().toString())
            .put("components", JSONObject(library.components.mapValues { it.value.size }))
            .put("warnings", JSONArray(warnings))
            .put("files", JSONObject(entries.mapValues { JSONObject().put("size", it.value.size).put("sha256", digest(it.value)) }))

        // manifest.json is written first because the map on the left of the plus keeps its keys
        // first, and an existing file is overwritten.
        FileOutputStream(file).use { fileOut ->
            ZipOutputStream(fileOut.buffered()).use { zip ->
                (mapOf("manifest.json" to manifest.toString().toByteArray()) + entries).forEach { (name, bytes) ->
                    zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
                }
            }
        }
        // The compressed size is checked after the stream is closed, so an oversized result throws
        // once the file already exists.
        require(file.length() <= MAX_BYTES) { "El respaldo supera 64 MiB." }
    }

    fun read(file: File): BackupPackage {
        // An empty file or one above 64 MiB is refused before it is opened as a zip.
        require(file.length() in 1..MAX_BYTES) { "El archivo est\u00e1 vac\u00edo o supera 64 MiB." }
        // The central directory must list 3 to 6 entries, which is the three JSON files plus zero
        // to three media files.
        ZipFile(file).use { require(it.size() in 3..6) { "Contenedor incompleto o excesivo." } }
        val entries = linkedMapOf<String, ByteArray>()
        var total = 0L
        // Entries are read again as a stream so the limits apply to the bytes actually
        // decompressed, not to sizes declared in headers.
        ZipInputStream(file.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                require(!entry.isDirectory && entry.name in allowed && entry.name !in entries) { "Ruta insegura, componente desconocido o duplicado." }
                // For example, manifest.json may reach 64 KiB, library.json and preferences.json
                // 24 MiB, and each media file 20 MiB.
                val limit = if (entry.name == "manifest.json") 64 * 1024 else if (entry.name.endsWith(".json")) JSON_BYTES else 20 * 1024 * 1024
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    total += read
                    // Both the running total and this entry's size are checked before each chunk
                    // is kept, so highly compressed data stops within one buffer of a limit.
                    require(total <= MAX_BYTES && out.size() + read.toLong() <= limit) { "El contenido descomprimido excede el l\u00edmite." }
                    out.write(buffer, 0, read)
                }
                entries[entry.name] = out.toByteArray()
                zip.closeEntry()
            }
        }
        // getValue throws NoSuchElementException if manifest.json is absent, which the entry count
        // alone does not exclude.
        val manifest = json(entries.getValue("manifest.json")).also {
            require(it.keys().asSequence().toSet() == setOf("formatVersion","appVersion","exportedAt","components","warnings","files")) { "Manifiesto incompleto." }
            // The == comparison means formatVersion must parse as the Int 1, so 1.0 or "1" fails.
            require(it["formatVersion"] == 1) { "Versi\u00f3n de respaldo no compatible." }
            require(it["appVersion"] is String)
            // The timestamp is parsed only to validate it, and a malformed one throws
            // DateTimeParseException.
            Instant.parse(it.getString("exportedAt"))
            val warnings = it.getJSONArray("warnings"); require(warnings.length() <= 20 && (0 until warnings.length()).all { i -> warnings[i] is String && warnings.getString(i).length <= 1000 })
        }
        val manifestFiles = manifest.getJSONObject("files")
        // The manifest must list exactly the stored files other than itself, no more and no fewer.
        require(manifestFiles.keys().asSequence().toSet() == (entries.keys - "manifest.json")) { "Listado de archivos incompleto." }
        manifestFiles.keys().forEach { name ->
            val meta = manifestFiles.getJSONObject(name); val bytes = entries.getValue(name)
            // The type check rejects sizes written as strings or decimals, which getLong would
            // otherwise coerce.
            require(meta["size"] is Int || meta["size"] is Long)
            require(meta.getLong("size") == bytes.size.toLong() && meta.getString("sha256") == digest(bytes)) { "La integridad del archivo no coincide." }
        }
        val library = BackupSchema.decode(json(entries.getValue("library.json")))
        val manifestComponents = manifest.getJSONObject("components")
        // Component names must match the library's exactly, and each recorded count must equal
        // that component's row count.
        require(manifestComponents.keys().asSequence().toSet() == library.components.keys)
        library.components.forEach { (name, rows) -> require(manifestComponents[name] == rows.size) { "Conteos inconsistentes." } }
        val preferences = json(entries.getValue("preferences.json"))
        // Only the media entries are passed on, and the manifest is returned as parsed.
        return BackupPackage(library, preferences, entries.filterKeys(mediaNames::contains), manifest)
    }

    /**
     * The digest is written as lowercase hex, 64 characters for the 32-byte SHA-256.
     */
    fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun json(bytes: ByteArray): JSONObject {
        require(bytes.size <= JSON_BYTES) { "JSON demasiado grande." }
        // A new decoder reports errors by default, so malformed UTF-8 throws
        // CharacterCodingException instead of being replaced.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        checkDepth(text); val tokener = JSONTokener(text); val value = tokener.nextValue()
        // nextClean returns char 0 only at the end of input, so any content after the top-level
        // object is rejected.
        require(value is JSONObject && tokener.nextClean() == 0.toChar()) { "Contenido JSON adicional o incompatible." }
        return value
    }
    // Rejects unbalanced or too deeply nested JSON before it is parsed.
    fun checkDepth(text: String) {
        // Strings are tracked so that brackets inside them are ignored, and a backslash marks the
        // next string character as escaped.
        var depth = 0; var inString = false; var escaped = false
        text.forEach {
            when {
                inString && escaped -> escaped = false
                inString && it == '\\' -> escaped = true
                inString && it == '"' -> inString = false
                !inString && it == '"' -> inString = true
                // For example, 33 nested arrays throw on the 33rd opening bracket.
                !inString && (it == '{' || it == '[') -> require(++depth <= 32) { "JSON demasiado anidado." }
                // A closer without a matching opener drives depth below zero and throws.
                !inString && (it == '}' || it == ']') -> require(--depth >= 0)
            }
        }
        // Unclosed brackets or an unterminated string fail here.
        require(depth == 0 && !inString)
    }
}
