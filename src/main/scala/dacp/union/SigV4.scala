/*
 * Checks and creates AWS Signature Version 4 signatures for S3 GET and HEAD reads. authenticate
 * lowercases the header names and accepts either presigned query parameters or an Authorization
 * header, but not both. It checks the time window and the scope, gets the secret from
 * Credentials.s3, rebuilds the signature with signature and compares it using
 * Credentials.constant. presignGet signs only the host and appends the parameters to the URL. Both
 * paths share signature, canonicalQuery and encode, so a change there affects verifying and
 * presigning alike.
 */
package dacp.union

import java.net.{URI, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.format.DateTimeFormatter
import java.time.{Duration, Instant, LocalDateTime, ZoneOffset}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SigV4 {
  /**
   * Compact UTC timestamp with a literal T and Z; its first eight characters are the date used in
   * the scope.
   */
  private val timestamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
  /**
   * Hex SHA-256 of zero bytes, accepted as the payload hash of a read that has no body.
   */
  private val emptyHash = sha(Array.emptyByteArray)

  /**
   * Masking with 255 maps a signed byte to 0..255, so -1 becomes "ff" and not a negative number.
   */
  private def hex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 255}%02x").mkString
  private def sha(bytes: Array[Byte]): String =
    hex(MessageDigest.getInstance("SHA-256").digest(bytes))

  private def hmac(key: Array[Byte], text: String): Array[Byte] = {
    val m = Mac.getInstance("HmacSHA256")
    m.init(new SecretKeySpec(key, "HmacSHA256"))
    m.doFinal(text.getBytes(StandardCharsets.UTF_8))
  }

  /**
   * URLEncoder does form encoding, and the replacements turn it into percent-encoding: "a b*~"
   * becomes "a%20b*%7E" and then "a%20b%2A~". A literal plus is already %2B, so only spaces are
   * affected.
   */
  def encode(text: String): String =
    URLEncoder.encode(text, StandardCharsets.UTF_8)
      .replace("+", "%20").replace("%7E", "~").replace("*", "%2A")

  // A literal '+' stays a plus sign instead of becoming a space.
  private def decode(text: String): String =
    URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8)

  /**
   * Splits the raw query on '&', skips empty segments and splits each pair at the first '=';
   * "a=1&&b" gives (a,1),(b,""). Order and duplicate keys are kept.
   */
  def query(uri: URI): Vector[(String, String)] =
    Option(uri.getRawQuery).toVector
      .flatMap(_.split("&").filter(_.nonEmpty).map { p =>
        val a = p.split("=", 2); decode(a(0)) -> decode(if (a.length == 2) a(1) else "")
      })

  /**
   * Encodes each pair and then sorts by encoded key, then by value, so "b=2&a=1" becomes
   * "a=1&b=2".
   */
  private def canonicalQuery(values: Vector[(String, String)]): String =
    values.map { case (k, v) => encode(k) -> encode(v) }.sorted
      .map { case (k, v) => s"$k=$v" }.mkString("&")

  /**
   * Chains HMACs over the date, the region, "s3" and "aws4_request".
   */
  private def signingKey(secret: String, date: String, region: String): Array[Byte] =
    hmac(hmac(hmac(hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), date),
      region), "s3"), "aws4_request")

  private def signature(method: String, uri: URI, headers: Map[String, Vector[String]],
                        signed: String, payload: String, date: String, scope: String,
                        secret: String, queryValues: Vector[(String, String)]): String = {
    // The -1 limit keeps empty tokens, so "host;" yields an empty name that then fails the pattern
    // check.
    val names = signed.split(";", -1).toVector
    require(names.nonEmpty && names == names.sorted && names.distinct == names &&
      names.forall(_.matches("[a-z0-9-]+")) && names.contains("host"), "invalid signed headers")
    val normalized = names.map { n =>
      val values = headers.getOrElse(n, throw new IllegalArgumentException("missing signed header"))
      require(values.nonEmpty, "empty signed header")
      // Trims each value and collapses inner whitespace; several values of one header are joined
      // with commas.
      s"$n:${values.map(_.trim.replaceAll("\\s+", " ")).mkString(",")}\n"
    }.mkString
    // An empty raw path is signed as "/".
    val path = Option(uri.getRawPath).filter(_.nonEmpty).getOrElse("/")
    val canonical = s"$method\n$path\n${canonicalQuery(queryValues)}\n$normalized\n$signed\n$payload"
    val stringToSign = s"AWS4-HMAC-SHA256\n$date\n$scope\n${sha(canonical.getBytes(StandardCharsets.UTF_8))}"
    // The scope is date/region/s3/aws4_request, so parts(0) is the date and parts(1) is the
    // region.
    val parts = scope.split("/", -1)
    hex(hmac(signingKey(secret, parts(0), parts(1)), stringToSign))
  }

  def authenticate(method: String, uri: URI, rawHeaders: Map[String, Vector[String]],
                   credentials: Credentials, now: Instant = Instant.now): Credential = {
    require(Set("GET", "HEAD")(method), "unsupported S3 method")
    // Header names that differ only in case are merged into one list of values.
    val headers = rawHeaders.toVector.groupMapReduce(_._1.toLowerCase(java.util.Locale.ROOT))(_._2)(_ ++ _)
    require(!headers.contains("x-amz-security-token"), "session credentials are unsupported")
    require(headers.get("host").exists(_.size == 1), "one Host header required")
    // Only X-Amz- parameters count as signing inputs, but all of qs goes into the canonical query.
    val qs = query(uri); val signing = qs.filter(_._1.startsWith("X-Amz-"))
    require(signing.map(_._1).distinct.size == signing.size, "duplicate signing parameter")
    val q = signing.toMap
    val authorization = headers.get("authorization")
    require(signing.isEmpty || authorization.isEmpty, "ambiguous authentication")

    val (credential, signed, provided, date, payload) =
      if (signing.nonEmpty) {
        // The raw path needs a bucket and a key: "/b/k" passes, while "/b" and "/b/k/" fail.
        require(method == "GET" && uri.getRawPath.stripPrefix("/").split("/", 2).length == 2 &&
          !uri.getRawPath.endsWith("/"), "presigned URL requires one object GET")
        require(q.keySet == Set("X-Amz-Algorithm", "X-Amz-Credential", "X-Amz-Date",
          "X-Amz-Expires", "X-Amz-SignedHeaders", "X-Amz-Signature") &&
          q("X-Amz-Algorithm") == "AWS4-HMAC-SHA256", "invalid presigned parameters")
        // A value that is not a number makes toLong throw NumberFormatException.
        val expires = q("X-Amz-Expires").toLong
        require(expires >= 1 && expires <= 604800, "invalid presigned expiry")
        val at = LocalDateTime.parse(q("X-Amz-Date"), timestamp).toInstant(ZoneOffset.UTC)
        // The URL is valid from 900 seconds before X-Amz-Date up to and including X-Amz-Date plus
        // the expiry.
        require(!now.isAfter(at.plusSeconds(expires)) && !at.isAfter(now.plusSeconds(900)),
          "presigned URL expired or not yet valid")
        (q("X-Amz-Credential"), q("X-Amz-SignedHeaders"), q("X-Amz-Signature"), q("X-Amz-Date"),
         "UNSIGNED-PAYLOAD")
      } else {
        // Requires exactly one value for the named header.
        def single(n: String): String = {
          val values = headers.getOrElse(n, throw new IllegalArgumentException("missing header"))
          require(values.size == 1, "duplicate authentication header")
          values.head
        }
        val raw = single("authorization")
        require(raw.startsWith("AWS4-HMAC-SHA256 "), "SigV4 Authorization required")
        val pairs = raw.stripPrefix("AWS4-HMAC-SHA256 ").split(",").map(_.trim.split("=", 2))
        require(pairs.forall(_.length == 2), "invalid Authorization")
        val fields = pairs.map(a => a(0) -> a(1)).toMap
        // Comparing the map size with the pair count rejects repeated field names.
        require(fields.size == pairs.length && fields.keySet ==
          Set("Credential", "SignedHeaders", "Signature"), "invalid Authorization fields")
        val date = single("x-amz-date")
        val at = LocalDateTime.parse(date, timestamp).toInstant(ZoneOffset.UTC)
        // Allows up to 900 seconds of skew in either direction.
        require(math.abs(Duration.between(at, now).getSeconds) <= 900,
          "request clock skew exceeds 15 minutes")
        require(fields("SignedHeaders").split(";").contains("x-amz-date"), "x-amz-date must be signed")
        val payload = single("x-amz-content-sha256")
        require(payload == emptyHash || payload == "UNSIGNED-PAYLOAD",
          "read requests must have an empty payload")
        (fields("Credential"), fields("SignedHeaders"), fields("Signature"), date, payload)
      }
    // Only 64 lowercase hex digits are accepted.
    require(provided.matches("[a-f0-9]{64}"), "invalid signature")
    val parts = credential.split("/", -1)
    // The credential is accessKey/date/region/s3/aws4_request, and its date must equal the first
    // eight characters of the request date.
    require(parts.length == 5 && parts(1) == date.take(8) && parts(2).matches("[a-z0-9-]+") &&
      parts(3) == "s3" && parts(4) == "aws4_request", "invalid signing scope")
    val key = credentials.s3(parts(0)).getOrElse(throw new IllegalArgumentException("S3 credential unavailable"))
    val expected = signature(method, uri, headers, signed, payload, date, parts.drop(1).mkString("/"),
      key.secret.get, qs.filterNot(_._1 == "X-Amz-Signature"))
    require(Credentials.constant(expected, provided), "signature mismatch")
    key
  }

  def presignGet(uri: URI, accessKey: String, secret: String, expiresSeconds: Long = 900,
                 region: String = "us-east-1", now: Instant = Instant.now): URI = {
    // No existing query is allowed, so the appended parameters form the whole query.
    require(uri.getScheme == "https" && uri.getHost != null && uri.getUserInfo == null &&
      uri.getFragment == null && uri.getRawQuery == null, "expected HTTPS object URL")
    require(expiresSeconds >= 1 && expiresSeconds <= 604800 && region.matches("[a-z0-9-]+"),
      "invalid presign settings")
    require(uri.getRawPath.stripPrefix("/").split("/", 2).length == 2 &&
      !uri.getRawPath.endsWith("/"), "object path required")
    val date = timestamp.format(LocalDateTime.ofInstant(now, ZoneOffset.UTC))
    val scope = s"${date.take(8)}/$region/s3/aws4_request"
    val qs = Vector(
      "X-Amz-Algorithm" -> "AWS4-HMAC-SHA256",
      "X-Amz-Credential" -> s"$accessKey/$scope",
      "X-Amz-Date" -> date,
      "X-Amz-Expires" -> expiresSeconds.toString,
      "X-Amz-SignedHeaders" -> "host")
    // Signs only host, taken from the raw authority, which includes any port.
    val sig = signature("GET", uri, Map("host" -> Vector(uri.getRawAuthority)), "host",
      "UNSIGNED-PAYLOAD", date, scope, secret, qs)
    // The parameters are written in canonical order, the same form authenticate rebuilds when it
    // verifies.
    URI.create(uri.toASCIIString + "?" + canonicalQuery(qs :+ ("X-Amz-Signature" -> sig)))
  }
}
