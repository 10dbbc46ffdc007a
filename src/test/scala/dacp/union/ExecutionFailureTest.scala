package dacp.union

import org.junit.Assert.assertEquals
import org.junit.Test
import scala.jdk.CollectionConverters._

class ExecutionFailureTest:
  @Test def summary(): Unit =
    def s(t: Throwable, phase: String) = ExecutionFailure.summary(t, phase, "r1", "e1")
    val plain = RuntimeException("boom")
    assertEquals("Result commit failed; automatic retry is forbidden", s(plain, "commit").path("message").asText)
    assertEquals("Runtime environment preparation failed", s(plain, "preparation").path("message").asText)
    val step = s(plain, "run")
    assertEquals(Seq("EXECUTION_FAILED", "Step execution failed", "r1", "e1"),
      Seq("code", "message", "request_id", "execution_id").map(step.path(_).asText))
    val missing = IllegalArgumentException("requirement failed: operator not found locally or in configured libraries: join@lib-1.2")
    val nested = s(RuntimeException("outer", RuntimeException("middle", missing)), "run")
    assertEquals(Seq("OPERATOR_NOT_FOUND", "join@lib-1.2"), Seq("code", "operator").map(nested.path(_).asText))

  @Test def publicCopy(): Unit =
    val value = Json.obj().put("code", "X").put("message", "m" * 600).put("step_id", 7).put("stack", "secret")
    val copy = ExecutionFailure.publicCopy(value)
    assertEquals(Seq("code", "message"), Seq.from(copy.fieldNames.asScala))
    assertEquals(512, copy.path("message").asText.length)
