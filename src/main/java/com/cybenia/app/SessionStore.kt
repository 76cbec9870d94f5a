package com.cybenia.app

import android.content.Context
import java.io.File

/** Encrypted private session index: all saved sessions live in ONE file
 *  encrypted at rest via SecureStore, loaded newest first. The load result keeps
 *  a decryption failure distinct from an empty list so a failed read never reads
 *  as "no sessions". */
object SessionStore {
    private const val FILE_NAME = "sessions.enc"
    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    sealed class Load {
        data class Ok(val sessions: List<SessionRecord>) : Load()
        data class Error(val message: String) : Load()
    }

    fun load(ctx: Context): Load {
        val f = file(ctx)
        if (!f.exists()) return Load.Ok(emptyList())
        val stored = try { f.readText(Charsets.UTF_8).trim() } catch (e: Exception) {
            return Load.Error(e.message ?: e.javaClass.simpleName)
        }
        // A blank file counts as no sessions, not as a failed read.
        if (stored.isEmpty()) return Load.Ok(emptyList())
        val plain = SecureStore.decryptFromBase64(stored)
            ?: return Load.Error("decryption failed")
        val list = SessionJson.decodeOrNull(plain)
            ?: return Load.Error("saved data was unreadable")
        return Load.Ok(list.sortedByDescending { it.startedAt })
    }

    fun saveAll(ctx: Context, sessions: List<SessionRecord>): Boolean {
        // If encryption fails nothing is written, so the previous file stays intact.
        val b64 = SecureStore.encryptToBase64(SessionJson.encode(sessions)) ?: return false
        return try { file(ctx).writeText(b64, Charsets.UTF_8); true } catch (e: Exception) { false }
    }

    /** Add or replace one session. False if the existing index could not be read
     *  (an Error load) -- never overwrite real data we could not decrypt. */
    fun upsert(ctx: Context, record: SessionRecord): Boolean {
        val cur = load(ctx)
        if (cur is Load.Error) return false
        // Filtering by id keeps ids unique. The updated record lands at the end, which does no
        // harm because load sorts newest first again.
        val list = (cur as Load.Ok).sessions.filterNot { it.id == record.id } + record
        return saveAll(ctx, list)
    }

    fun delete(ctx: Context, id: String): Boolean {
        val cur = load(ctx)
        // As in upsert, an index that could not be read is left in place and is not overwritten.
        if (cur is Load.Error) return false
        return saveAll(ctx, (cur as Load.Ok).sessions.filterNot { it.id == id })
    }
}
