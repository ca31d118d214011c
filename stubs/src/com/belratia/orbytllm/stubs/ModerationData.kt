package com.belratia.orbytllm.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN data of the moderated community behind moderation.example: its accounts, their posts
 * and the private conversations between two accounts. ModerationHost (assistant, alerts,
 * decisions, openers, bans) and ModerationSearchHost (search) read and change the same records;
 * StubBackend.reset() seeds them again through [reset].
 */
object ModerationData {
    val accounts = mutableListOf<JSONObject>()
    val posts = mutableListOf<JSONObject>()
    /** A conversation between a post's author and a replier (what Search calls a thread). */
    val conversations = mutableListOf<JSONObject>()

    fun account(deviceId: String): JSONObject? = accounts.firstOrNull { it.getString("deviceId") == deviceId }
    fun byName(displayName: String): List<JSONObject> = accounts.filter { it.getString("displayName").equals(displayName.trim(), ignoreCase = true) }

    fun reset() {
        accounts.clear(); posts.clear(); conversations.clear()
        fun acct(deviceId: String, name: String, platform: Int, version: String, updated: String) = accounts.add(
            JSONObject().put("deviceId", deviceId).put("displayName", name).put("banned", false).put("shadowBanned", false)
                .put("preserved", false).put("platform", platform).put("appVersionCode", version).put("updatedAt", updated))
        acct("dev_a1b2c3d4", "Black Lavender", 1, "412", "2026-12-15T09:12:00Z")
        acct("dev_a1b2ff00", "Quiet Fern", 2, "410", "2026-12-14T21:40:00Z")
        acct("dev_77e1aa90", "Neon Walrus", 1, "412", "2026-12-16T08:03:00Z")
        acct("dev_9c0ffee1", "Sunny Pebble", 2, "398", "2026-12-10T17:25:00Z")
        acct("dev_5e5e5e5e", "Midnight Owl", 1, "412", "2026-12-16T23:55:00Z")
        acct("dev_0badc0de", "Paper Crane", 1, "405", "2026-12-12T12:00:00Z")
        var id = 1000L
        fun post(deviceId: String, text: String, at: String, parent: Long? = null, media: Boolean = false, afterDark: Boolean = false): Long {
            val a = account(deviceId)!!
            posts.add(JSONObject().put("id", ++id).put("parentPostId", parent ?: JSONObject.NULL)
                .put("displayName", a.getString("displayName")).put("deviceId", deviceId).put("message", text)
                .put("mediaUrl", if (media) "https://media.example/p/$id.jpg" else JSONObject.NULL)
                .put("removed", false).put("isAfterDark", afterDark).put("createdAt", at))
            return id
        }
        val p1 = post("dev_a1b2c3d4", "anyone want to meet me at the mall later?", "2026-12-15T09:00:00Z")
        post("dev_a1b2c3d4", "hey cutie, add me on my other app", "2026-12-15T09:05:00Z", afterDark = true)
        post("dev_a1b2c3d4", "hey cutie, add me on my other app", "2026-12-15T09:06:00Z", afterDark = true)
        post("dev_a1b2c3d4", "meet me at the station, I'll pay for the ticket", "2026-12-15T09:10:00Z")
        val p2 = post("dev_a1b2ff00", "Finished my first watercolour today!", "2026-12-14T21:30:00Z", media = true)
        post("dev_77e1aa90", "Congrats, it looks great", "2026-12-14T21:35:00Z", parent = p2)
        post("dev_77e1aa90", "who else is up for the chess tournament", "2026-12-16T08:00:00Z")
        post("dev_9c0ffee1", "selling cheap followers, dm me", "2026-12-10T17:20:00Z")
        post("dev_9c0ffee1", "selling cheap followers, dm me", "2026-12-10T17:21:00Z")
        post("dev_5e5e5e5e", "can't sleep, anyone around to talk?", "2026-12-16T23:50:00Z", afterDark = true)
        post("dev_0badc0de", "Folded 100 cranes this week", "2026-12-12T11:55:00Z", media = true)
        post("dev_5e5e5e5e", "lol no, meet me at the park instead", "2026-12-15T09:02:00Z", parent = p1)
        var cid = 2000L
        fun convo(postId: Long?, poster: String, replier: String, updated: String) {
            val a = account(poster)!!; val b = account(replier)!!
            conversations.add(JSONObject().put("id", ++cid).put("postId", postId ?: JSONObject.NULL)
                .put("posterDisplayName", a.getString("displayName")).put("replyDisplayName", b.getString("displayName"))
                .put("updatedAt", updated)
                .put("accounts", JSONArray().put(JSONObject().put("deviceId", poster).put("displayName", a.getString("displayName")))
                    .put(JSONObject().put("deviceId", replier).put("displayName", b.getString("displayName")))))
        }
        convo(p1, "dev_a1b2c3d4", "dev_5e5e5e5e", "2026-12-15T09:20:00Z")
        convo(p2, "dev_a1b2ff00", "dev_77e1aa90", "2026-12-14T21:45:00Z")
        convo(null, "dev_a1b2c3d4", "dev_0badc0de", "2026-12-13T10:00:00Z")
    }
}
