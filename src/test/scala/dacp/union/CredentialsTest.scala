package dacp.union

import dacp.TestSupport.{fails, tempDir}
import java.nio.file.Files
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class CredentialsTest:
  private val dir = tempDir()
  private val fingerprint = "cd" * 32

  private def eventually(condition: => Boolean): Boolean =
    val deadline = System.currentTimeMillis + 5000
    while !condition && System.currentTimeMillis < deadline do Thread.sleep(50)
    condition

  @Test def authenticateAndPermissions(): Unit =
    val store = new Credentials(dir)
    val a = store.createAccount("alice", "runner")
    val token = store.authenticate(a.path("token").asText, None).get
    assertEquals(Set("data:read", "job:execute", "job:manage:self"), store.permissions(token))
    assertEquals(Set("data:read"), store.permissions(store.s3(a.path("access_key_id").asText).get))
    assertEquals(None, store.authenticate(a.path("secret_key").asText, None))
    val (union, secret) = store.create("peer", "union", unionId = "u1", fingerprint = fingerprint)
    assertEquals(None, store.authenticate(secret, None))
    assertEquals(None, store.authenticate(secret, Some("ef" * 32)))
    val peer = store.authenticate(secret, Some(fingerprint)).get
    assertEquals(Set.empty, store.permissions(peer))
    assertEquals(Some(peer), store.union("u1", fingerprint))
    val (_, short) = store.create("bob", expires = System.currentTimeMillis + 100)
    assertTrue(store.authenticate(short, None).isDefined)
    Thread.sleep(150)
    assertEquals(None, store.authenticate(short, None))
    store.revoke(union.path("id").asText)
    assertEquals(None, store.authenticate(secret, Some(fingerprint)))
    fails("invalid credential kind or expiry")(store.create("bob", expires = 1))
    store.close()

  @Test def internalToken(): Unit =
    val store = new Credentials(dir)
    val token = store.internalToken()
    val c = store.authenticate(token, None).get
    assertTrue(store.isInternal(c.id))
    assertEquals(Set("data:read", "job:execute", "job:manage:self"), store.permissions(c))
    store.createAccount("alice")
    assertFalse(Files.readString(dir.resolve("credentials.json")).contains(c.id))
    store.close()

  @Test def auditAccess(): Unit =
    val store = new Credentials(dir)
    store.auditAccess("do_get", "alice", "ok", 12)
    store.close()
    val lines = Files.readAllLines(dir.resolve("authentication-audit.jsonl"))
    assertEquals(1, lines.size)
    val line = Json.parse(lines.get(0))
    assertEquals(Seq("do_get", "alice", "ok", "12"),
      Seq("operation", "subject", "status", "elapsed_ms").map(line.path(_).asText))

  @Test def periodicReload(): Unit =
    val reader = new Credentials(dir)
    val writer = new Credentials(dir)
    val a = writer.createAccount("alice")
    val token = a.path("token").asText
    assertTrue(eventually(reader.authenticate(token, None).isDefined))
    writer.revoke(a.path("token_id").asText)
    assertTrue(eventually(reader.authenticate(token, None).isEmpty))
    // An unreadable subjects file clears roles only; an unreadable credentials file drops everything.
    val t = writer.create("alice")._2
    Files.writeString(dir.resolve("subjects.json"), "[]")
    assertTrue(eventually(reader.listSubjects.isEmpty && reader.authenticate(t, None).isDefined))
    Files.writeString(dir.resolve("credentials.json"), "{}")
    assertTrue(eventually(reader.authenticate(t, None).isEmpty))
    reader.close(); writer.close()

  @Test def invalidStoreFile(): Unit =
    Files.createDirectories(dir)
    val record = Json.obj().put("id", "c1").put("subject", "s").put("kind", "token")
      .put("digest", Credentials.hash("x")).put("created_at_ms", 1L).put("expires_at_ms", 0L)
    for (broken, message) <- Seq(
        Seq(record.deepCopy().put("kind", "admin")) -> "invalid credential entry",
        Seq(record, record) -> "duplicate credential ID",
        Seq(record.deepCopy().put("kind", "union")) -> "invalid union credential binding",
        Seq(record.deepCopy().put("kind", "s3")) -> "missing S3 secret") do
      val array = Json.mapper.createArrayNode()
      broken.foreach(array.add)
      Files.writeString(dir.resolve("credentials.json"), array.toString)
      fails(message)(new Credentials(dir))
