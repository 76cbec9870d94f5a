package com.cybenia.app

import android.content.Context
import java.io.File

/**
 * Encrypted persistence for [RecorderRecord]. The whole JSON envelope is one blob encrypted via
 * [SecureStore] at a fixed filename.
 *
 * Loads stay distinguishable ([Load.Error] vs an explicit empty [Load.Ok]): writing back
 * an empty list after a read failure would destroy every recording.
 */
object RecorderStore {
    private const val FILE_NAME = "recorder.enc"

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    sealed class Load {
        data class Ok(val records: List<RecorderRecord>) : Load()
        data class Error(val message: String) : Load()
    }

    /** Loads the metadata blob; newest first. */
    fun load(ctx: Context): Load {
        val f = file(ctx)
        // A missing file is an empty Ok. Only read, decrypt and parse failures become Error.
        if (!f.exists()) return Load.Ok(emptyList()) // first run: nothing saved yet
        val blob = try {
            f.readText(Charsets.UTF_8).trim()
        } catch (e: Exception) {
            return Load.Error(e.message ?: e::class.java.simpleName)
        }
        // A blank file also counts as empty.
        if (blob.isEmpty()) return Load.Ok(emptyList())
        val plain = SecureStore.decryptFromBase64(blob) ?: return Load.Error("decryption failed")
        val records = RecorderJson.decodeOrNull(plain)
            ?: return Load.Error("saved data was unreadable")
        // The sort is stable, so records with equal startedAt keep their stored order.
        return Load.Ok(records.sortedByDescending { it.startedAt })
    }

    /** Encrypts and writes all records. Returns false if encryption or the write fails. */
    fun saveAll(ctx: Context, records: List<RecorderRecord>): Boolean {
        // Nothing is written if encryption fails, so the old file stays intact.
        val blob = SecureStore.encryptToBase64(RecorderJson.encode(records)) ?: return false
        return try {
            // writeText replaces the whole file with this blob.
            file(ctx).writeText(blob, Charsets.UTF_8)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Add (by id) or replace, then persist. Returns false if the current file could not be loaded. */
    fun upsert(ctx: Context, record: RecorderRecord): Boolean = when (val l = load(ctx)) {
        is Load.Ok -> saveAll(ctx, l.records.filter { it.id != record.id } + record)
        is Load.Error -> false
    }

    /** Removes by id, then persists. Returns false if the current file could not be loaded. */
    fun delete(ctx: Context, id: String): Boolean = when (val l = load(ctx)) {
        is Load.Ok -> saveAll(ctx, l.records.filter { it.id != id })
        is Load.Error -> false
    }
}
