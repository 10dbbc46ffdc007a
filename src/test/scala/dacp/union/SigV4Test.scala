package dacp.union

import dacp.TestSupport.{fails, tempDir}
import java.net.URI
import java.nio.file.Files
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class SigV4Test:
  private val secret = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"
  private val at = Instant.parse("2013-05-24T00:00:00Z")
  private val example = URI.create("http://examplebucket.s3.amazonaws.com/test.txt")
  private val headers = Map(
    "Host" -> Vector("examplebucket.s3.amazonaws.com"),
    "Range" -> Vector("bytes=0-9"),
    "x-amz-content-sha256" -> Vector("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"),
    "x-amz-date" -> Vector("20130524T000000Z"),
    "Authorization" -> Vector("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request," +
      "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date," +
      "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41"))

  private def store(): Credentials =
    val dir = tempDir()
    Files.createDirectories(dir)
    val record = Json.obj().put("id", "AKIAIOSFODNN7EXAMPLE").put("subject", "example").put("kind", "s3")
      .put("digest", Credentials.hash(secret)).put("created_at_ms", 1L).put("expires_at_ms", 0L)
      .put("secret", secret)
    Files.writeString(dir.resolve("credentials.json"), Json.mapper.createArrayNode().add(record).toString)
    new Credentials(dir)

  @Test def authorizationHeader(): Unit =
    val s = store()
    assertEquals("AKIAIOSFODNN7EXAMPLE", SigV4.authenticate("GET", example, headers, s, at).id)
    fails("signature mismatch")(SigV4.authenticate("GET", example, headers + ("Range" -> Vector("bytes=0-10")), s, at))

  @Test def authorizationRules(): Unit =
    val s = store()
    fails("unsupported S3 method")(SigV4.authenticate("PUT", example, headers, s, at))
    fails("clock skew")(SigV4.authenticate("GET", example, headers, s, at.plusSeconds(901)))
    fails("empty payload")(SigV4.authenticate("GET", example, headers + ("x-amz-content-sha256" -> Vector("0" * 64)), s, at))
    val unsignedDate = headers("Authorization").head.replace("x-amz-content-sha256;x-amz-date", "x-amz-content-sha256")
    fails("x-amz-date must be signed")(SigV4.authenticate("GET", example, headers + ("Authorization" -> Vector(unsignedDate)), s, at))
    val presigned = URI.create(example.toString + "?X-Amz-Date=20130524T000000Z")
    fails("ambiguous authentication")(SigV4.authenticate("GET", presigned, headers, s, at))

  @Test def presignedGet(): Unit =
    val s = store()
    val url = SigV4.presignGet(URI.create("https://s3.amazonaws.com/examplebucket/test.txt"),
      "AKIAIOSFODNN7EXAMPLE", secret, 86400, now = at)
    assertEquals("733255ef022bec3f2a8701cd61d4b371f3f28c9f193a1f02279211d48d5193d7",
      SigV4.query(url).toMap.apply("X-Amz-Signature"))
    val host = Map("Host" -> Vector("s3.amazonaws.com"))
    assertEquals("AKIAIOSFODNN7EXAMPLE", SigV4.authenticate("GET", url, host, s, at.plusSeconds(86400)).id)
    fails("expired")(SigV4.authenticate("GET", url, host, s, at.plusSeconds(86401)))
    fails("object path required")(SigV4.presignGet(URI.create("https://s3.amazonaws.com/examplebucket"), "k", secret))
