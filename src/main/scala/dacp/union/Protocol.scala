/*
 * Holds the shared Flight failure type and JSON helpers: request checks that fail through require
 * with IllegalArgumentException, YAML loading into JSON trees, origin normalisation and durable
 * state files. locked serializes work on one directory within and across processes, and write
 * replaces a file through a temporary file and an atomic move.
 */
package dacp.union

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.apache.arrow.flight.FlightStatusCode
import org.yaml.snakeyaml.{LoaderOptions, Yaml}
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._

/**
 * The detail text is also the exception message.
 */
final case class UnionFailure(code: FlightStatusCode, detail: String)
    extends RuntimeException(detail)

object Json:
  val mapper = new ObjectMapper()
  /**
   * There is one monitor per normalized absolute directory, and entries are never removed.
   */
  private val locks = ConcurrentHashMap[Path, AnyRef]()
  def obj(): ObjectNode = mapper.createObjectNode
  def parse(text: String): JsonNode = mapper.readTree(text)
  def text(n: JsonNode, k: String): String =
    val v = n.path(k); require(v.isTextual && v.asText.nonEmpty, s"$k must be nonempty text"); v.asText
  def fields(n: JsonNode, required: Set[String], optional: Set[String] = Set.empty): Unit =
    // Rejects null, non-objects, objects missing a required key and objects with keys outside
    // required plus optional. For example, with required {a} and optional {b}, {a,b} passes but
    // {b} and {a,c} fail.
    require(n != null && n.isObject && required.subsetOf(n.fieldNames.asScala.toSet) && n.fieldNames.asScala.toSet.subsetOf(required ++ optional), "invalid request fields")
  def id(s: String): String = { require(s.matches("[A-Za-z0-9_-]{1,128}"), "invalid identifier"); s }
  def identity(s: String): String = { require(s.matches("[a-f0-9]{64}"), "invalid certificate identity"); s }
  def array(n: JsonNode, k: String): Vector[JsonNode] =
    require(n.path(k).isArray, s"$k must be an array"); n.path(k).elements.asScala.toVector
  def strings(n: JsonNode, k: String): Vector[String] = array(n, k).map(v => { require(v.isTextual, "array values must be text"); v.asText })
  def number(n: JsonNode, k: String, min: Long, max: Long): Long =
    val v = n.path(k)
    // canConvertToLong rejects integers too large for a Long before asLong could wrap them, and
    // both bounds are inclusive.
    require(v.isIntegralNumber && v.canConvertToLong && v.asLong >= min && v.asLong <= max, s"invalid $k")
    v.asLong
  def uuid(): String = UUID.randomUUID.toString
  def now: Long = System.currentTimeMillis
  // Writes to a temporary file and moves it into place atomically.
  def write(path: Path, n: JsonNode): Unit =
    Files.createDirectories(path.toAbsolutePath.getParent)
    // The temporary file sits in the target's own directory so the move stays on one file system.
    // deleteIfExists removes it when the write or move fails and finds nothing after a successful
    // move.
    val tmp = Files.createTempFile(path.toAbsolutePath.getParent, ".state-", ".json")
    try
      Files.write(tmp, mapper.writeValueAsBytes(n))
      Files.move(tmp, path.toAbsolutePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    finally Files.deleteIfExists(tmp)
  // Serializes within this process by a per-directory monitor and across processes by a file lock.
  def locked[T](directory: Path)(f: => T): T =
    val local = locks.computeIfAbsent(directory.toAbsolutePath.normalize, _ => Object())
    local.synchronized:
      Files.createDirectories(directory)
      // The .lock file is created on first use and kept. The monitor is taken first because
      // FileChannel.lock throws OverlappingFileLockException when this JVM already holds the lock.
      val lockFile = FileChannel.open(directory.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
      try
        val held = lockFile.lock()
        try f
        finally held.release()
      finally lockFile.close()
  def read(path: Path): JsonNode = mapper.readTree(path.toFile)
  def yaml(path: Path): JsonNode =
    val o = LoaderOptions()
    // Duplicate keys make the load fail instead of the later value silently winning.
    o.setAllowDuplicateKeys(false)
    mapper.valueToTree(Yaml(o).load(Files.readString(path)))
  def origin(s: String): String =
    val u = URI.create(s)
    require(u.getScheme == "dacp" && u.getHost != null && u.getUserInfo == null &&
      u.getQuery == null && u.getFragment == null && Set("", "/")(Option(u.getPath).getOrElse("")) &&
      (u.getPort == -1 || (u.getPort > 0 && u.getPort <= 65535)),
      "expected dacp://host:port Flight origin")
    val host = u.getHost.toLowerCase(Locale.ROOT)
    val authority = if host.contains(":") && !host.startsWith("[") then s"[$host]" else host
    s"dacp://$authority:${if u.getPort == -1 then 8815 else u.getPort}"
