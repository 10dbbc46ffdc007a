/*
 * Turns a failed execution into a JSON failure record and filters such records for outside use.
 * summary starts from a generic EXECUTION_FAILED entry whose message depends on the phase, then
 * searches the exception's cause chain to relabel missing-operator failures. publicCopy keeps only
 * the listed text fields.
 */
package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.Json._

object ExecutionFailure:
  private val Missing =
    "operator not found locally or in configured libraries: ([A-Za-z0-9_-]+@[A-Za-z0-9_.-]+)".r
  private val fields = Vector(
    "code",
    "phase",
    "message",
    "request_id",
    "execution_id",
    "step_id",
    "operator",
    "node"
  )

  def publicCopy(value: JsonNode): ObjectNode =
    val out = obj()
    fields.foreach: key =>
      // Absent or non-text values are dropped, and each kept value is cut to 512 characters.
      if value.path(key).isTextual then out.put(key, value.path(key).asText.take(512))
    out

  def summary(
      t: Throwable,
      phase: String,
      request: String,
      execution: String
  ): ObjectNode =
    val node = Json
      .obj()
      .put("code", "EXECUTION_FAILED")
      .put("phase", phase)
      .put(
        "message",
        phase match
          case "commit"      => "Result commit failed; automatic retry is forbidden"
          case "preparation" => "Runtime environment preparation failed"
          case _             => "Step execution failed"
      )
      .put("request_id", request)
      .put("execution_id", execution)
    var cause = t
    var depth = 0
    while cause != null && depth < 16 do
      // The regex must match the whole message, so the prefix that require adds is stripped first.
      // Up to 16 causes are checked, and a later match overwrites an earlier one.
      Option(cause.getMessage).getOrElse("").stripPrefix("requirement failed: ") match
        case Missing(operator) =>
          node
            .put("code", "OPERATOR_NOT_FOUND")
            .put("message", s"Operator is unavailable in the configured operator libraries: $operator")
            .put("operator", operator)
        case _ => ()
      cause = cause.getCause
      depth += 1
    node
