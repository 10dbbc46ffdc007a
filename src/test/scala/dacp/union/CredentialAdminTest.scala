package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import dacp.TestSupport.{fails, tempDir}
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.file.Files
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class CredentialAdminTest:
  private val dir = tempDir()
  private val fingerprint = "ab" * 32

  private def run(args: String*): JsonNode =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(CredentialAdmin.main((args.head +: dir.toString +: args.tail).toArray))
    Json.parse(out.toString)

  private def account(role: String = "runner"): JsonNode = run("create-account", "--subject", "alice", "--role", role)

  private def authenticates(secret: String, peer: Option[String] = None): Boolean =
    val store = new Credentials(dir)
    try store.authenticate(secret, peer).isDefined finally store.close()

  @Test def createAccount(): Unit =
    val a = run("create-account", "--subject", "alice", "--expires-in", "60")
    assertEquals("alice", a.path("subject").asText)
    assertEquals("reader", a.path("roles").path(0).asText)
    assertTrue(a.path("expires_at_ms").asLong > System.currentTimeMillis)
    for k <- Seq("token", "access_key_id", "secret_key") do assertTrue(k, a.path(k).asText.nonEmpty)
    for f <- Seq("credentials.json", "subjects.json", "credential-audit.jsonl") do
      assertTrue(f, Files.exists(dir.resolve(f)))
    assertTrue(authenticates(a.path("token").asText))
    fails("account already exists")(account())

  @Test def optionRules(): Unit =
    fails("unknown or duplicate option")(run("create-account", "--subject", "a", "--subject", "b"))
    fails("unknown or duplicate option")(run("create-account", "--subject", "a", "--union-id", "u"))
    fails("options need values")(run("create-account", "--subject"))
    fails("--subject required")(run("create-account"))
    fails("invalid credential lifetime")(run("create-account", "--subject", "a", "--expires-in", "0"))
    fails("role must be reader or runner")(run("create-account", "--subject", "a", "--role", "admin"))
    fails("COMMAND DIRECTORY")(CredentialAdmin.main(Array("drop-store", dir.toString)))

  @Test def createToken(): Unit =
    fails("create-account first")(run("create-token", "--subject", "alice"))
    account()
    val t = run("create-token", "--subject", "alice")
    assertEquals("token", t.path("kind").asText)
    assertTrue(authenticates(t.path("token").asText))

  @Test def grantUnion(): Unit =
    val u = run("grant-union", "--subject", "peer", "--union-id", "u1", "--fingerprint", fingerprint)
    assertEquals(fingerprint, u.path("fingerprint").asText)
    assertTrue(authenticates(u.path("token").asText, Some(fingerprint)))
    fails("certificate fingerprint required")(run("grant-union", "--subject", "peer", "--union-id", "u1"))

  @Test def listCredentials(): Unit =
    val a = account()
    val list = run("list-credentials")
    assertEquals(2, list.size)
    assertFalse(list.toString.contains(a.path("secret_key").asText))
    assertFalse(list.toString.contains("digest"))

  @Test def revokeCredential(): Unit =
    val a = account()
    assertEquals(a.path("token_id").asText, run("revoke-credential", a.path("token_id").asText).path("revoked").asText)
    assertFalse(authenticates(a.path("token").asText))
    fails("unknown credential")(run("revoke-credential", "missing"))

  @Test def rotateCredential(): Unit =
    val a = account()
    val r = run("rotate-credential", a.path("token_id").asText)
    assertTrue(authenticates(r.path("token").asText))
    assertFalse(authenticates(a.path("token").asText))

  @Test def listSubjects(): Unit =
    account()
    assertEquals("runner", run("list-subjects").path("alice").path("roles").path(0).asText)

  @Test def setRoles(): Unit =
    val token = account("reader").path("token").asText
    def permissions =
      val store = new Credentials(dir)
      try store.permissions(store.authenticate(token, None).get) finally store.close()
    assertEquals(Set("data:read"), permissions)
    run("set-roles", "alice", "reader,runner")
    assertEquals(Set("data:read", "job:execute", "job:manage:self"), permissions)
    run("set-roles", "alice", "none")
    assertEquals(Set.empty, permissions)
    fails("roles must be reader or runner")(run("set-roles", "alice", "reader,"))

  @Test def presignGet(): Unit =
    val key = account().path("access_key_id").asText
    val url = URI.create(run("presign-get", key, "https://objects.example:9000/bucket/data.csv", "60").path("url").asText)
    val store = new Credentials(dir)
    try assertEquals(key, SigV4.authenticate("GET", url, Map("Host" -> Vector("objects.example:9000")), store).id)
    finally store.close()
    run("set-roles", "alice", "none")
    fails("S3 subject requires reader or runner")(run("presign-get", key, "https://objects.example/bucket/data.csv"))
