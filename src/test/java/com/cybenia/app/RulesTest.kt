/*
 * Checks the app's plain logic without an emulator, from the live feed and clip segmenter to
 * formats, language and voice rules, themes, account state and Firebase config parsing. Each test
 * calls the objects directly and pins exact outputs, so a changed format or threshold shows up
 * here. Stateful objects such as FeedModel, ClipSegmenter and AutoDetectSwitcher are traced call
 * by call.
 */
package com.cybenia.app

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class RulesTest {

    @Test
    fun feedAppendsFillsAndDimsEarlierLines() {
        val feed = FeedModel()
        feed.partial = "bon"
        val first = feed.addFinal("1:00 PM", "bonjour", "FR")
        // addFinal clears the pending partial text.
        assertEquals("", feed.partial)
        feed.update(first.id, "hello", LineState.TRANSLATED, note = "why")
        assertEquals(FeedLine(first.id, "1:00 PM", "bonjour", "hello", LineState.TRANSLATED, "FR", "why"),
            feed.update(first.id, "hello", LineState.TRANSLATED)!!.copy(note = "why"))
        assertNull(feed.line(first.id)!!.note)
        val second = feed.addFinal("1:01 PM", "salut", null)
        // The earlier line is dimmed to 0.55, while the newest stays at 1.0.
        assertEquals(listOf(0.55f, 1.0f), listOf(feed.alphaFor(0), feed.alphaFor(1)))
        feed.clear()
        // After clear, updates to old ids return null. New ids keep counting on rather than
        // restarting.
        assertNull(feed.update(second.id, "x", LineState.PASSTHROUGH))
        assertEquals(second.id + 1, feed.addFinal("1:02 PM", "x", null).id)
    }

    @Test
    fun segmenterClosesOnSilenceOrCapAndDropsShortSpeech() {
        val seg = ClipSegmenter(maxClipMs = 1_000)
        // A silent first block opens no clip.
        assertEquals(ClipEvent.NONE, seg.accept(0.0, 100))
        repeat(9) { seg.accept(0.5, 100) }
        // Ten loud 100 ms blocks reach the 1,000 ms cap, so the tenth returns READY with 1000.
        assertEquals(ClipEvent(ClipEventKind.READY, 1000), seg.accept(0.5, 100))
        seg.accept(0.5, 100)
        // One loud 100 ms block left over is too short and is dropped on flush; a second flush has
        // nothing left.
        assertEquals(ClipEvent(ClipEventKind.DROPPED, 100), seg.flush())
        assertEquals(ClipEvent.NONE, seg.flush())
        val quiet = ClipSegmenter()
        repeat(7) { quiet.accept(0.5, 100) }
        // After 700 ms of speech, eleven quiet blocks keep the clip open and the twelfth, at 1,200
        // ms of silence, closes it. READY reports 700, the length of the speech alone.
        repeat(11) { assertEquals(ClipEvent.NONE, quiet.accept(0.001, 100)) }
        assertEquals(ClipEvent(ClipEventKind.READY, 700), quiet.accept(0.001, 100))
        // Bytes 0, -128 read little-endian give -32768, full scale, so the two complete samples
        // give an RMS of 1.0.
        assertEquals(1.0, ClipSegmenter.rmsOf(byteArrayOf(0, -128, 0, -128, 5), 99), 1e-9)
    }

    @Test
    fun wavHeaderDescribesSixteenKilohertzMonoPcm() {
        val wav = WavCodec.pcmToWav(ByteArray(32000))
        // Reads the little-endian 32-bit field at the given offset.
        fun int(at: Int) = (0..3).sumOf { (wav[at + it].toInt() and 0xFF) shl (8 * it) }
        assertEquals(44 + 32000, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size is the file size minus 8: 36 more header bytes plus 32000 data bytes.
        assertEquals(32036, int(4))
        assertEquals(16000, int(24))
        // Byte rate 32000 = 16000 samples × 2 bytes × 1 channel. Offset 40 holds the data size.
        assertEquals(32000, int(28))
        assertEquals(32000, int(40))
    }

    @Test
    fun clockSessionAndRecorderFormats() {
        val utc = TimeZone.getTimeZone("UTC")
        assertEquals("1:05 PM", ClockFormat.clock(13 * 3_600_000L + 300_000L, utc))
        assertEquals("Thu, 1 Jan 1970", ClockFormat.dayLabel(0L, utc))
        // Negative input clamps to 0:00, and minutes are not rolled into hours, so 3725 s is
        // 62:05.
        assertEquals(listOf("0:00", "2:05", "62:05"), listOf(-5L, 125L, 3725L).map(SessionLogic::formatDuration))
        // From an hour up, seconds are dropped, so 3725 s is 1 h 2 min.
        assertEquals(listOf("59 s", "2 min 5 s", "1 h 2 min"), listOf(59L, 125L, 3725L).map(SessionLogic::humanDuration))
        val sys = SessionLine("1", "rec", "", null, "SYSTEM")
        val old = SessionLine("2", "old", "", "fr", "TRANSLATED")
        val new = SessionLine("3", "new", "", "de", "TRANSLATED")
        // The SYSTEM line stays, and the earlier recorder line is replaced by the new one.
        assertEquals(listOf(sys, new), SessionLogic.mergeRecorderLines(listOf(sys, old), listOf(new)))
        // fr is detected on two lines and de on one, so fr wins.
        assertEquals("fr", SessionLogic.primaryDetected(SessionRecord("s", 0, 0, "auto", "en", listOf(old, old, new))))
        // A chunk size of 7 yields pieces of 6, 6 and 2 bytes, and size 1 yields none, keeping
        // each piece an even byte count.
        assertEquals(listOf(6, 6, 2), RecorderLogic.pcmChunks(ByteArray(15), 7).map { it.size })
        assertTrue(RecorderLogic.pcmChunks(ByteArray(4), 1).isEmpty())
        // 95,999 bytes at 32,000 bytes a second is just under 3 s, and it truncates to 2.
        assertEquals(2L, RecorderLogic.durationSecOf(64_000 + 31_999))
    }

    @Test
    fun languageCodesNormalizeAndMap() {
        // The legacy tags iw and in and the tag fil map to he, id and tl. und and unknown codes
        // give null.
        assertEquals(listOf("he", "tl", "id", null, null), listOf("iw-IL", "fil", "in_ID", "und", "xx").map(LangIdMap::fromIdentified))
        // An unknown source becomes AUTO and a blank target becomes en. The next case shows
        // trimming and lower-casing.
        assertEquals(LangPair(AUTO, "en"), PairLogic.normalize(LangPair("xx", " ")))
        assertEquals(LangPair("fr", "de"), PairLogic.normalize(LangPair(" FR", "de")))
        assertEquals("fil", PairLogic.speechTag("tl"))
        val switcher = AutoDetectSwitcher("en")
        // Trace: the first fr does not switch, and en in between yields nothing. The 0.2 report
        // yields nothing either. Only the 0.8 fr, following the second 0.9 fr, switches.
        assertNull(switcher.onIdentified("fr", 0.9f))
        assertNull(switcher.onIdentified("en", 0.9f))
        assertNull(switcher.onIdentified("fr", 0.9f))
        assertNull(switcher.onIdentified("fr", 0.2f))
        assertEquals("fr", switcher.onIdentified("fr", 0.8f))
        assertEquals("fr", switcher.current)
    }

    @Test
    fun voicesArePickedByGenderAndAccentWithinTheLanguage() {
        val voices = listOf(
            VoiceInfo("en-us-female", "en-US"), VoiceInfo("en-gb-male", "en-GB"),
            VoiceInfo("en-gb-female", "en-GB"), VoiceInfo("fr-fr-male", "fr-FR"),
        )
        // Accent tags match regardless of case and of - versus _.
        assertEquals("en-gb-female", VoiceLogic.pick(voices, "female", "en_GB")?.name)
        assertEquals("en-gb-male", VoiceLogic.pick(voices, null, "en-gb")?.name)
        // An unknown gender matches no voice, while a null accent counts as matching.
        assertNull(VoiceLogic.pick(voices, "robot", null))
        assertFalse(VoiceLogic.hasAccentMatch(voices, "en-AU"))
        assertTrue(VoiceLogic.hasAccentMatch(voices, null))
        // An accent outside the spoken language is ignored, and the voice comes from fr.
        assertEquals("fr-fr-male", VoiceLogic.pickForSpeech(voices, "male", "en-GB", "fr")?.name)
        assertEquals("en-us-female", VoiceLogic.pickForSpeech(voices, "female", null, "en")?.name)
    }

    @Test
    fun themesFontsAndAccountsResolve() {
        // sandstone resolves to the paper theme, and an unknown id resolves to the default.
        assertEquals("paper", ThemeCatalog.forId("sandstone").id)
        assertEquals(ThemeCatalog.DEFAULT_ID, ThemeCatalog.forId("x").id)
        assertTrue(ThemeCatalog.isValidId("midnight_teal"))
        assertEquals("Arial", HandwritingFonts.byName("Arial").name)
        // Font names match case-sensitively, so lower-case arial gives DEFAULT.
        assertEquals(HandwritingFonts.DEFAULT, HandwritingFonts.byName("arial"))

        val password = AccountUser("a@b.c", providers = setOf("password"))
        assertEquals(AccountState.SIGNED_OUT, AccountGate.state(true, null))
        // A password account still needs email verification, while a google.com account is signed
        // in directly.
        assertEquals(AccountState.VERIFY_EMAIL, AccountGate.state(true, password))
        assertEquals(AccountState.SIGNED_IN, AccountGate.state(true, AccountUser("a@b.c", providers = setOf("google.com"))))
        assertTrue(AccountGate.controlsEnabled(AccountState.SIGNED_OUT))
        val user = object : FirebaseUser() {
            override val email: String? = null
            override val displayName = " "
            override val photoUrl = null
            override val isEmailVerified = true
            override val providerData = listOf("password", "password").map { object : UserInfo { override val providerId = it } }
        }
        // toAccountUser turns a null email into an empty one and a blank display name into null.
        // The duplicate password providers collapse into one.
        assertEquals(AccountUser("", null, null, true, setOf("password")), user.toAccountUser())
    }

    @Test
    fun firebaseConfigTakesThisPackagesClient() {
        fun json(pkg: String) = """{"project_info":{"project_number":"42","project_id":"umt-x","storage_bucket":"b"},
            "client":[{"client_info":{"mobilesdk_app_id":"1:42:android:ab","android_client_info":{"package_name":"$pkg"}},
            "oauth_client":[{"client_id":"other","client_type":1},{"client_id":"web.apps","client_type":3}],
            "api_key":[{"current_key":"AIza"}]}]}"""
        // Only the client whose package_name is com.cybenia.app is taken. Its web client id comes
        // from the oauth_client entry with client_type 3.
        val config = FirebaseConfig.parse(json("com.cybenia.app"))!!
        assertEquals(FirebaseConfig("umt-x", "42", "b", "1:42:android:ab", "AIza", "web.apps"), config)
        assertTrue(config.configured)
        assertNull(FirebaseConfig.parse(json("com.other")))
        // A non-matching package and broken JSON both give null.
        assertNull(FirebaseConfig.parse("{broken"))
    }
}
