/*
 * Keeps bearer tokens, certificate-bound union credentials and S3 keys, plus a map from subject to
 * roles, as JSON files in a directory restricted to its owner, and checks presented secrets
 * against stored SHA-256 digests. Mutating methods synchronize on the instance and run inside
 * Json.locked(directory). They re-read the file from disk, write a temporary file and atomically
 * move it into place, then replace the in-memory snapshot. Lookups read volatile snapshots that a
 * daemon thread reloads every 250 ms; internal tokens exist only in memory. CredentialAdmin parses
 * COMMAND DIRECTORY [OPTIONS], calls the store, prints pretty JSON and closes the store.
 */
package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import java.nio.file.attribute.PosixFilePermissions
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import java.util.concurrent.{Executors, TimeUnit}
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * digest holds the SHA-256 hex of the secret, and only the s3 kind keeps the secret itself. An
 * expires value of 0 means the credential never expires.
 */
final case class Credential(
  id: String,
  subject: String,
  kind: String,
  digest: String,
  created: Long,
  expires: Long,
  revoked: Boolean = false,
  unionId: String = "",
  fingerprint: String = "",
  secret: Option[String] = None
) {
  /**
   * With expires = 0 the credential stays active until revoked; with any past millisecond value it
   * is inactive. A revoked credential is inactive whatever its expiry.
   */
  def active: Boolean = !revoked && (expires == 0 || expires > System.currentTimeMillis())
}

/**
 * The constructor creates and protects the directory, loads both files once, and starts the reload
 * timer, so a malformed credentials.json makes construction throw.
 */
final class Credentials(val directory: Path) extends AutoCloseable {
  Credentials.protectDirectory(directory)

  private val file = directory.resolve("credentials.json")
  private val subjectsFile = directory.resolve("subjects.json")
  @volatile private var subjects = Map.empty[String, Set[String]]
  @volatile private var entries = Map.empty[String, Credential]
  /**
   * internal is never written to disk or touched by reload, so internal tokens last only as long
   * as this instance.
   */
  @volatile private var internal = Map.empty[String, Credential]
  /**
   * A daemon thread does not keep the JVM alive, and close() stops it explicitly.
   */
  private val timer = Executors.newSingleThreadScheduledExecutor { runnable =>
    val thread = new Thread(runnable, "dacp-credentials")
    thread.setDaemon(true)
    thread
  }
  /**
   * A single bad entry makes the whole read throw, rather than skipping that entry. A missing
   * field reads as "" or 0 through path(), so an entry without created_at_ms fails the created > 0
   * check.
   */
  private def read(): Map[String, Credential] = {
    if (!Files.exists(file)) return Map.empty
    val root = Json.read(file)
    require(root.isArray, "invalid credential store")
    val records = root.elements.asScala.map { item =>
      val value = Credential(
        item.path("id").asText(),
        item.path("subject").asText(),
        item.path("kind").asText(),
        item.path("digest").asText(),
        item.path("created_at_ms").asLong(),
        item.path("expires_at_ms").asLong(),
        item.path("revoked").asBoolean(),
        item.path("union_id").asText(),
        item.path("fingerprint").asText(),
        Option(item.get("secret")).map(_.asText)
      )
      // The id pattern accepts the base64url output of Credentials.random, and a digest must be 64
      // lowercase hex characters, as hash produces.
      require(
        Set("token", "union", "s3").contains(value.kind) &&
        value.id.matches("[a-zA-Z0-9_-]+") && value.subject.nonEmpty &&
        value.subject.length <= 256 && !value.subject.exists(_.isControl) &&
        value.digest.matches("[a-f0-9]{64}") && value.created > 0 && value.expires >= 0,
        "invalid credential entry"
      )
      require(
        value.kind != "union" ||
        (value.unionId.nonEmpty && value.fingerprint.matches("[a-f0-9]{64}")),
        "invalid union credential binding"
      )
      require(
        value.kind != "s3" || value.secret.exists(_.nonEmpty),
        "missing S3 secret"
      )
      value.id -> value
    }.toVector
    // Duplicates are checked on the vector because toMap would silently keep only the last entry
    // for an ID.
    require(
      records.map(_._1).distinct.size == records.size,
      "duplicate credential ID"
    )
    records.toMap
  }

  /**
   * Returns an empty map when subjects.json is absent. Each role list must have no repeats and
   * contain only reader or runner; an empty list is accepted.
   */
  private def readSubjects(): Map[String, Set[String]] = {
    if (!Files.exists(subjectsFile)) return Map.empty
    val root = Json.read(subjectsFile)
    require(root.isObject, "subjects must be an object")
    root.fields.asScala.map { entry =>
      validateSubject(entry.getKey)
      Json.fields(entry.getValue, Set("roles"))
      val roles = Json.strings(entry.getValue, "roles")
      require(
        roles.distinct.size == roles.size &&
        roles.forall(Set("reader", "runner").contains),
        "invalid subject roles"
      )
      entry.getKey -> roles.toSet
    }.toMap
  }

  /**
   * A bad subjects file degrades to no roles, but a bad credentials file propagates. Both reads
   * finish before either snapshot is replaced, so the two snapshots are never taken from different
   * reloads.
   */
  private def reload(): Unit = {
    val nextSubjects =
      try readSubjects()
      catch {
        case NonFatal(_) =>
          Map.empty[String, Set[String]]
      }
    val nextEntries = read()
    subjects = nextSubjects
    entries = nextEntries
  }

  reload()
  // A failed periodic reload drops all loaded credentials and roles.
  timer.scheduleWithFixedDelay(
    () => {
      try reload()
      catch {
        case NonFatal(_) =>
          entries = Map.empty
          subjects = Map.empty
      }
    },
    250,
    250,
    TimeUnit.MILLISECONDS
  )

  private def validateSubject(subject: String): Unit = require(
    subject.nonEmpty && subject.length <= 256 && !subject.exists(_.isControl),
    "invalid credential subject"
  )

  /**
   * Keys and roles are sorted so the file content is deterministic. The temporary file sits in the
   * same directory so the atomic move stays on one filesystem. Permissions are set before the
   * secret-free content is written, and the snapshot is updated only after the move succeeds.
   */
  private def writeSubjects(values: Map[String, Set[String]]): Unit = {
    val root = Json.obj()
    values.toVector.sortBy(_._1).foreach { case (subject, roles) =>
      val rolesNode = root.putObject(subject).putArray("roles")
      roles.toVector.sorted.foreach(rolesNode.add)
    }
    val temporary = Files.createTempFile(directory, ".subjects-", ".json")
    Credentials.protectFile(temporary)
    try {
      Files.write(temporary, Json.mapper.writeValueAsBytes(root))
      Files.move(temporary, subjectsFile, StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING)
    } finally Files.deleteIfExists(temporary)
    subjects = values
  }

  /**
   * Builds on the subjects file read under the lock, not on the snapshot. An empty role set keeps
   * the subject listed, but permissions then grants it nothing.
   */
  def setRoles(subject: String, roles: Set[String]): Unit = synchronized {
    Json.locked(directory) {
      validateSubject(subject)
      require(
        roles.subsetOf(Set("reader", "runner")),
        "roles must be reader or runner"
      )
      writeSubjects(readSubjects() + (subject -> roles))
      event("set_roles", "", subject)
    }
  }

  /**
   * Issues one token and one S3 key for a new subject and records its single role. Credentials are
   * written before subjects, and the catch below undoes the first write if the second fails.
   */
  def createAccount(
      subject: String,
      role: String = "reader",
      expires: Long = 0
  ): JsonNode = synchronized {
    Json.locked(directory) {
      validateSubject(subject)
      require(
        Set("reader", "runner").contains(role),
        "role must be reader or runner"
      )
      require(
        expires == 0 || expires > System.currentTimeMillis(),
        "invalid credential expiry"
      )
      val previous = read()
      val previousSubjects = readSubjects()
      // A subject counts as existing if it has roles or any credential, even a revoked one, so it
      // cannot be created twice.
      require(
        !previousSubjects.contains(subject) &&
        !previous.values.exists(_.subject == subject),
        "account already exists"
      )
      val now = System.currentTimeMillis()
      val token = Credentials.random(32)
      val secret = Credentials.random(32)
      val tokenCredential = Credential(
        Credentials.random(12), subject, "token",
        Credentials.hash(token), now, expires)
      val s3Credential = Credential(
        Credentials.random(12), subject, "s3",
        Credentials.hash(secret), now, expires, secret = Some(secret))
      write(previous + (tokenCredential.id -> tokenCredential) +
        (s3Credential.id -> s3Credential))
      // Restore the previous credentials if the subjects cannot be written.
      try writeSubjects(previousSubjects + (subject -> Set(role)))
      catch {
        case NonFatal(original) =>
          try write(previous) catch {
            case NonFatal(rollback) => original.addSuppressed(rollback)
          }
          throw original
      }
      event("create_account", tokenCredential.id, subject)
      // The token and secret appear in plain form only in this response; for the token, only the
      // digest is stored.
      val response = Json.obj()
        .put("subject", subject)
        .put("token_id", tokenCredential.id).put("token", token)
        .put("access_key_id", s3Credential.id).put("secret_key", secret)
        .put("expires_at_ms", expires)
      response.putArray("roles").add(role)
      response
    }
  }

  // Adds a bearer token to an account that already has roles and an S3 key.
  def createToken(subject: String, expires: Long = 0): (JsonNode, String) = {
    require(
      subjects.contains(subject) && entries.values.exists(c =>
        c.subject == subject && c.kind == "s3"),
      "create-account first"
    )
    create(subject, "token", expires)
  }

  def listSubjects: JsonNode = {
    val root = Json.obj()
    subjects.toVector.sortBy(_._1).foreach { case (subject, roles) =>
      val node = root.putObject(subject).putArray("roles")
      roles.toVector.sorted.foreach(node.add)
    }
    root
  }

  /**
   * Internal tokens get all three permissions, and union credentials get none. Example: an s3 key
   * whose subject is a runner gets only data:read, while a token for the same subject also gets
   * job:execute and job:manage:self.
   */
  def permissions(c: Credential): Set[String] = {
    if (internal.contains(c.id)) return Set(
      "data:read",
      "job:execute",
      "job:manage:self"
    )
    if (!Set("token", "s3").contains(c.kind)) return Set.empty
    val roles = subjects.getOrElse(c.subject, Set.empty)
    val dataAccess =
      if (roles.contains("reader") || roles.contains("runner"))
        Set("data:read")
      else Set.empty
    dataAccess ++ (if (c.kind == "token" && roles.contains("runner"))
      Set("job:execute", "job:manage:self") else Set.empty)
  }

  /**
   * privateFields is true only when writing the store, so list and create responses never carry
   * digests or S3 secrets.
   */
  private def json(c: Credential, privateFields: Boolean): JsonNode = {
    val n = Json.obj().put("id", c.id).put("subject", c.subject).put("kind", c.kind)
      .put("created_at_ms", c.created).put("expires_at_ms", c.expires)
      .put("revoked", c.revoked)
    if (c.kind == "union") n.put("union_id", c.unionId)
      .put("fingerprint", c.fingerprint)
    if (privateFields) {
      n.put("digest", c.digest)
      c.secret.foreach(value => n.put("secret", value))
    }
    n
  }

  /**
   * Uses the same temp-file and atomic-move pattern as writeSubjects, ordered by ID for a stable
   * file.
   */
  private def write(values: Map[String, Credential]): Unit = {
    val array = Json.mapper.createArrayNode()
    values.values.toVector.sortBy(_.id).foreach(c => array.add(json(c, true)))
    val temporary = Files.createTempFile(directory, ".credentials-", ".json")
    Credentials.protectFile(temporary)
    try {
      Files.write(temporary, Json.mapper.writeValueAsBytes(array))
      Files.move(
        temporary,
        file,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      )
    } finally Files.deleteIfExists(temporary)
    entries = values
  }

  /**
   * Above 1 MiB the log is moved aside, overwriting any earlier previous file, so at most two
   * generations are kept. Callers invoke it inside their lock.
   */
  private def event(operation: String, id: String, subject: String): Unit = {
    val path = directory.resolve("credential-audit.jsonl")
    if (Files.exists(path) && Files.size(path) > 1048576L)
      Files.move(
        path,
        directory.resolve("credential-audit.previous.jsonl"),
        StandardCopyOption.REPLACE_EXISTING
      )
    Files.write(
      path,
      (Json.obj()
        .put("at_ms", System.currentTimeMillis())
        .put("operation", operation).put("credential_id", id)
        .put("subject", subject).toString + "\n").getBytes(UTF_8),
      StandardOpenOption.CREATE,
      StandardOpenOption.APPEND
    )
    Credentials.protectFile(path)
  }

  /**
   * Only the instance lock serialises rotation and appends here, so it orders writers within this
   * process.
   */
  def auditAccess(
      operation: String,
      subject: String,
      status: String,
      elapsedMs: Long
  ): Unit = synchronized {
    val path = directory.resolve("authentication-audit.jsonl")
    if (Files.exists(path) && Files.size(path) > 1048576L)
      Files.move(
        path,
        directory.resolve("authentication-audit.previous.jsonl"),
        StandardCopyOption.REPLACE_EXISTING
      )
    Files.writeString(
      path,
      (Json.obj()
        .put("at_ms", System.currentTimeMillis())
        .put("operation", operation).put("subject", subject)
        .put("status", status).put("elapsed_ms", elapsedMs).toString + "\n"),
      StandardOpenOption.CREATE,
      StandardOpenOption.APPEND
    )
    Credentials.protectFile(path)
  }

  /**
   * Returns the public JSON and the raw secret. Example: 12 random bytes give a 16-character ID
   * and 32 bytes give a 43-character secret, both base64url without padding.
   */
  def create(
      subject: String,
      kind: String = "token",
      expires: Long = 0,
      unionId: String = "",
      fingerprint: String = ""
  ): (JsonNode, String) = synchronized {
    Json.locked(directory) {
      require(
        subject.nonEmpty && subject.length <= 256 && !subject.exists(_.isControl),
        "invalid credential subject"
      )
      require(
        Set("token", "union", "s3").contains(kind) &&
          (expires == 0 || expires > System.currentTimeMillis()),
        "invalid credential kind or expiry"
      )
      require(
        kind != "union" ||
        (unionId.matches("[A-Za-z0-9_-]+") && fingerprint.matches("[a-f0-9]{64}")),
        "union ID and certificate fingerprint required"
      )
      val id = Credentials.random(12)
      val secret = Credentials.random(32)
      val generatedSecret = if (kind == "s3") Some(secret) else None
      val c = Credential(
        id,
        subject,
        kind,
        Credentials.hash(secret),
        System.currentTimeMillis(),
        expires,
        unionId = unionId,
        fingerprint = fingerprint,
        secret = generatedSecret
      )
      // Re-reading inside the lock adds the new entry to the latest file contents rather than to a
      // snapshot up to 250 ms old.
      write(read() + (id -> c)); event("create", id, subject); (json(c, false), secret)
    }
  }

  def list: Vector[JsonNode] =
    entries.values.toVector.sortBy(_.created).map(json(_, false))

  /**
   * Marks the credential revoked instead of deleting it, so it stays listed. An unknown ID throws
   * before anything is written.
   */
  def revoke(id: String): Unit = synchronized {
    Json.locked(directory) {
      val values = read()
      val current = values.getOrElse(
        id,
        throw new IllegalArgumentException("unknown credential")
      )
      write(values + (id -> current.copy(revoked = true)))
      event("revoke", id, current.subject)
    }
  }

  /**
   * The lookup uses the snapshot, so internal tokens are unknown here. Expiry is copied unchanged,
   * so rotating a credential whose expiry has passed fails create's expiry check. The replacement
   * is created before the old one is revoked, in two separately locked steps.
   */
  def rotate(id: String): (JsonNode, String) = {
    val current = entries.getOrElse(
      id,
      throw new IllegalArgumentException("unknown credential")
    )
    val created = create(
      current.subject,
      current.kind,
      current.expires,
      current.unionId,
      current.fingerprint
    )
    revoke(id)
    created
  }

  /**
   * The secret is hashed once and compared digest to digest. S3 keys never match here, and a union
   * credential matches only when peer equals its stored fingerprint, so None rejects every union
   * credential.
   */
  def authenticate(secret: String, peer: Option[String]): Option[Credential] = {
    val hash = Credentials.hash(secret)
    (entries.valuesIterator ++ internal.valuesIterator).find(c =>
      c.kind != "s3" && c.active && Credentials.constant(c.digest, hash) &&
        (c.kind != "union" || peer.contains(c.fingerprint))
    )
  }

  /**
   * Checks stored entries before internal tokens and is false for unknown IDs.
   */
  def valid(id: String): Boolean =
    entries.get(id).orElse(internal.get(id)).exists(_.active)

  def union(id: String, fingerprint: String): Option[Credential] =
    entries.values.find(c =>
      c.kind == "union" && c.unionId == id && c.fingerprint == fingerprint && c.active
    )

  def s3(id: String): Option[Credential] =
    entries.get(id).filter(c => c.kind == "s3" && c.active)

  def isInternal(id: String): Boolean = internal.contains(id)

  /**
   * Each call adds another internal token with no expiry under the fixed subject dacp-internal and
   * returns its only plain copy.
   */
  def internalToken(): String = synchronized {
    val token = Credentials.random(32)
    val id = Credentials.random(12)
    internal += (id -> Credential(
      id,
      "dacp-internal",
      "token",
      Credentials.hash(token),
      System.currentTimeMillis(),
      0
    ))
    token
  }

  /**
   * Stops only the reload timer; the loaded snapshots stay usable.
   */
  override def close(): Unit = timer.shutdownNow()
}

object Credentials {
  private val randomSource = new SecureRandom()

  /**
   * Uses URL-safe Base64 without padding, which fits the store's ID pattern.
   */
  def random(bytes: Int): String = {
    val data = new Array[Byte](bytes)
    randomSource.nextBytes(data)
    Base64.getUrlEncoder.withoutPadding.encodeToString(data)
  }

  /**
   * Always yields 64 lowercase hex characters, two per digest byte.
   */
  def hash(s: String): String =
    MessageDigest
      .getInstance("SHA-256")
      .digest(s.getBytes(UTF_8))
      .map(b => "%02x".format(b & 0xff))
      .mkString

  /**
   * MessageDigest.isEqual takes time that does not depend on where the inputs first differ.
   */
  def constant(a: String, b: String): Boolean =
    MessageDigest.isEqual(a.getBytes(UTF_8), b.getBytes(UTF_8))
  /**
   * setPosixFilePermissions throws UnsupportedOperationException on file systems without POSIX
   * attributes.
   */
  def protectDirectory(p: Path): Unit = {
    Files.createDirectories(p)
    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwx------"))
  }
  def protectFile(p: Path): Unit =
    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"))
}

object CredentialAdmin {
  val commands = Set(
    "create-account",
    "create-token", "grant-union", "list-credentials", "revoke-credential",
    "rotate-credential", "list-subjects", "set-roles", "presign-get")

  def main(args: Array[String]): Unit = {
    require(args.length >= 2 && commands.contains(args(0)),
      "COMMAND DIRECTORY [OPTIONS]")
    val store = new Credentials(Path.of(args(1)))
    try {
      def subject(options: Map[String, String]) = options.getOrElse(
        "--subject",
        throw new IllegalArgumentException("--subject required")
      )
      // A lifetime of 3600 gives an expiry of now plus 3,600,000 ms. Without the option the expiry
      // is 0, meaning none.
      def expires(options: Map[String, String]) =
        options.get("--expires-in").map { value =>
          val seconds = value.toLong
          require(seconds > 0 && seconds <= 315360000L, "invalid credential lifetime")
          System.currentTimeMillis() + seconds * 1000L
        }.getOrElse(0L)
      // Everything after the directory must form flag and value pairs. Each flag must be in the
      // allowed set and appear once.
      def options(names: Set[String]) = {
        require((args.length - 2) % 2 == 0, "options need values")
        val entries = args.drop(2).grouped(2).map(pair => pair(0) -> pair(1)).toVector
        require(
          entries.map(_._1).distinct.size == entries.size &&
            entries.forall(entry => names.contains(entry._1)),
          "unknown or duplicate option"
        )
        entries.toMap
      }
      println((args(0) match {
        case "create-account" =>
          val o = options(Set("--subject", "--role", "--expires-in"))
          store.createAccount(subject(o), o.getOrElse("--role", "reader"), expires(o))
        case "create-token" =>
          val o = options(Set("--subject", "--expires-in"))
          issued(store.createToken(subject(o), expires(o)))
        case "grant-union" =>
          val o = options(Set("--subject", "--expires-in", "--union-id", "--fingerprint"))
          issued(store.create(
            subject(o), "union", expires(o),
            o.getOrElse("--union-id", ""), o.getOrElse("--fingerprint", "")))
        case "list-credentials" => require(args.length == 2); Json.mapper.valueToTree[JsonNode](store.list.asJava)
        case "revoke-credential" => require(args.length == 3); store.revoke(args(2))
          Json.obj().put("revoked", args(2))
        case "rotate-credential" => require(args.length == 3); issued(store.rotate(args(2)))
        case "list-subjects" => require(args.length == 2); store.listSubjects
        case "set-roles" =>
          require(args.length == 4, "set-roles DIRECTORY SUBJECT reader|runner|reader,runner|none")
          // Splitting with -1 keeps empty pieces, so an input such as "reader," yields an empty
          // role that setRoles rejects.
          val roles = if (args(3) == "none") Set.empty[String] else args(3).split(",", -1).toSet
          store.setRoles(args(2), roles); store.listSubjects
        // The expiry argument is in seconds and defaults to 900. The key must be an active s3
        // credential whose subject can read data.
        case "presign-get" =>
          require(args.length == 4 || args.length == 5,
            "presign-get DIRECTORY ACCESS_KEY HTTPS_OBJECT_URL [SECONDS]")
          val credential = store.s3(args(2))
            .getOrElse(throw new IllegalArgumentException("S3 credential unavailable"))
          require(store.permissions(credential).contains("data:read"),
            "S3 subject requires reader or runner")
          Json.obj().put("url", SigV4.presignGet(
            java.net.URI.create(args(3)), credential.id, credential.secret.get,
            if (args.length == 5) args(4).toLong else 900).toASCIIString)
        case _ => throw new IllegalArgumentException("unknown credential operation")
      }).toPrettyString)
    } finally store.close()
  }

  /**
   * Copies the public JSON and adds the raw secret as secret_key for S3 keys, or as token
   * otherwise.
   */
  private def issued(pair: (JsonNode, String)): JsonNode = {
    val node = pair._1.deepCopy[ObjectNode]()
    node.put(if (node.path("kind").asText() == "s3") "secret_key" else "token", pair._2)
    node
  }
}
