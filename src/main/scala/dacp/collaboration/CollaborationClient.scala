package dacp.collaboration

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json.obj
import dacp.union.{ BinarySource, Remote, YamlDocument }
import org.apache.arrow.flight.{ FlightClient, FlightInfo }
import xstream.connector.dacp.wire.{ FlightTraffic, Tls }

/**
 * Client for union nodes that delegates every call to a TLS-backed `Remote`
 * transport. The TLS settings, the optional traffic control and the
 * credential selector are supplied by the caller.
 */
final class CollaborationClient(
  tls: Tls,
  traffic: Option[FlightTraffic] = None,
  credential: String => Option[String] = _ => None
) extends AutoCloseable {

  /**
   * Built once and shared by every call on this client; `tls` is always wrapped in `Some`, so the
   * transport never runs without TLS.
   */
  private val transport = new Remote(Some(tls), traffic, credential)

  // -------- Direct node surface --------

  /** Flight client for data streams, pinned to `origin`. */
  def dataClient(origin: String, pin: Option[String]): FlightClient = transport.dataClient(origin, pin)

  /** Reachability handshake against `origin`. */
  def peer(origin: String, pin: Option[String] = None): String = transport.peer(origin, pin)

  /** The catalog of flights visible from `origin`. */
  def catalog(origin: String, pin: Option[String] = None, timeout: Long = 5, hops: Vector[String] = Vector.empty)
    : Vector[FlightInfo] = transport.catalog(origin, pin, timeout, hops)

  /** Generic JSON-body action against a node. */
  def action(
    origin: String,
    name: String,
    body: JsonNode = obj(),
    pin: Option[String] = None,
    timeout: Long = 30,
    hops: Vector[String] = Vector.empty
  ): JsonNode = transport.action(origin, name, body, pin, timeout, hops)

  /** Opens a stream that returns binary output to the client. */
  def stream(
    origin: String,
    kind: String,
    body: JsonNode,
    pin: Option[String] = None,
    timeout: Long = 1800,
    hops: Vector[String] = Vector.empty
  ): BinarySource = transport.stream(origin, kind, body, pin, timeout, hops)

  /** Membership snapshot for `unionId` via the `membership` action. */
  def membership(origin: String, unionId: String, pin: Option[String] = None): JsonNode =
    // Uses the default 30-second timeout and empty hops, so the query reaches `origin` only, never
    // a relayed node.
    action(origin, "membership", obj().put("union_id", unionId), pin)

  /** Status snapshot for `unionId` via the `node_status` action. */
  def nodeStatus(origin: String, unionId: String, pin: Option[String] = None): JsonNode =
    action(origin, "node_status", obj().put("union_id", unionId), pin)

  // -------- Job lifecycle --------

  /** Prepare a job; the plan is sent as YAML in `job_yaml`. */
  def prepare(origin: String, plan: JsonNode, pin: Option[String] = None): JsonNode =
    // The plan goes over the wire as a YAML string inside the JSON body, not as nested JSON.
    action(origin, "prepare", obj().put("job_yaml", YamlDocument.dump(plan)), pin)

  /** Start a prepared execution. */
  def start(origin: String, executionId: String, pin: Option[String] = None): JsonNode =
    // The lifecycle calls all key the id as `execution_id` and take the default timeout and no
    // hops.
    action(origin, "start", obj().put("execution_id", executionId), pin)

  /** Status of an execution. */
  def status(origin: String, executionId: String, pin: Option[String] = None): JsonNode =
    action(origin, "execution_status", obj().put("execution_id", executionId), pin)

  /** Cancel a running execution. */
  def cancel(origin: String, executionId: String, pin: Option[String] = None): JsonNode =
    action(origin, "cancel_execution", obj().put("execution_id", executionId), pin)

  /**
   * Every method delegates to this one transport, so calls made after `close` reach a closed
   * transport.
   */
  override def close(): Unit = transport.close()
}
